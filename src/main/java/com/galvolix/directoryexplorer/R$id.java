/*
 * View identifiers that ExplorerDialog.onCreateView looks up; each must exist in its layout, since
 * the results are dereferenced without null checks.
 */
package com.galvolix.directoryexplorer;

public abstract class R$id {
    public static final int add_folder = 2131296329;
    public static final int back = 2131296409;
    public static final int cancel = 2131296451;
    public static final int folder_name = 2131296602;
    public static final int ic_back = 2131296627;
    public static final int list = 2131296663;
    public static final int select = 2131296879;
}
