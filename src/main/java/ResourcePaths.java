/**
 * One text file per language, in the order of the first menu: English, Spanish, Portuguese,
 * French, Italian.
 */
public final class ResourcePaths {
    public static final String[] textFiles = {"/text/en.txt", "/text/es.txt", "/text/pt.txt", "/text/fr.txt", "/text/it.txt"};
}
