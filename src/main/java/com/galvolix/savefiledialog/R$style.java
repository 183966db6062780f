/*
 * Resource ID of the default theme, used when callers pass theme 0.
 */
package com.galvolix.savefiledialog;

public final class R$style {
    public static final int FsdTheme = 2131951930;
}
