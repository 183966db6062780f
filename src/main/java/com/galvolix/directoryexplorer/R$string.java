/*
 * Strings ExplorerDialog shows: the create-folder title and button, and the two error toasts.
 */
package com.galvolix.directoryexplorer;

public abstract class R$string {
    public static final int dsd_create = 2131886334;
    public static final int dsd_folder_name = 2131886335;
    public static final int dsd_folder_not_created = 2131886336;
    public static final int dsd_invalid_folder_name = 2131886337;
}
