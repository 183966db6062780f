/*
 * ExplorerDialog inflates dsd_directory_explorer as its body and dsd_create_folder_edittext as an
 * EditText.
 */
package com.galvolix.directoryexplorer;

public abstract class R$layout {
    public static final int dsd_create_folder_edittext = 2131492956;
    public static final int dsd_directory_explorer = 2131492957;
    public static final int dsd_folder_item = 2131492958;
}
