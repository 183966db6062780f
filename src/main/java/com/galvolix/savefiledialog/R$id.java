/*
 * Integer resource IDs for the views of the export layout, which ExportFileDialog passes to
 * findViewById to reach each field and button.
 */
package com.galvolix.savefiledialog;

public final class R$id {
    public static final int cancel_action = 2131296452;
    public static final int change_folder = 2131296464;
    public static final int directory = 2131296520;
    public static final int done_action = 2131296526;
    public static final int ed_album = 2131296540;
    public static final int ed_artist = 2131296541;
    public static final int ed_title = 2131296544;
    public static final int file_name = 2131296585;
    public static final int format = 2131296606;
    public static final int meta_info = 2131296700;
    public static final int more_options = 2131296712;
}
