package ncase.tar;

/**
 * Shown the name of each entry while a TarArchive is listed.
 */
public interface TarProgressDisplay {
    void showTarProgressMessage(String msg);
}
