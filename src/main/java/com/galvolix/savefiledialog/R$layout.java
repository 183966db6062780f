/*
 * Resource ID of the dialog layout that ExportFileDialog inflates.
 */
package com.galvolix.savefiledialog;

public final class R$layout {
    public static final int fsd_export_file = 2131492969;
}
