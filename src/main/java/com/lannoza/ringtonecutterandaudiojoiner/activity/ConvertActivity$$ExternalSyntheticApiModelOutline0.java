/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

public abstract class ConvertActivity$$ExternalSyntheticApiModelOutline0 {
}
