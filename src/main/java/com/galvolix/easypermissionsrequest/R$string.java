/*
 * Integer resource identifiers for the grant, settings and cancel labels on the permission
 * dialogs.
 */
package com.galvolix.easypermissionsrequest;

public abstract class R$string {
    public static final int epr_request_permission_cancel = 2131886349;
    public static final int epr_request_permission_grant = 2131886350;
    public static final int epr_request_permission_settings = 2131886351;
}
