/*
 * String resource IDs for the title, message and button of the folder note shown under scoped
 * storage.
 */
package com.galvolix.savefiledialog;

public final class R$string {
    public static final int sfd_change_folder_android10_limtation_msg = 2131886617;
    public static final int sfd_note = 2131886627;
    public static final int sfd_ok = 2131886628;
}
