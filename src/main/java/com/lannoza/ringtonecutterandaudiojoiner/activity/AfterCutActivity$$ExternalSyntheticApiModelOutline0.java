/*
 * Empty abstract class in the activity package; it declares no members.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

public abstract class /* synthetic */ AfterCutActivity$$ExternalSyntheticApiModelOutline0 {
}
