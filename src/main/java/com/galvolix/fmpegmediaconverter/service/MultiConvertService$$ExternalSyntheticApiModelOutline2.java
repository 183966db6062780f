/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package com.galvolix.fmpegmediaconverter.service;

public abstract class MultiConvertService$$ExternalSyntheticApiModelOutline2 {}
