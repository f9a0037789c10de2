/*
 * Key under which the print x-offset setting is stored in MMKV.
 */
package com.syrafen.bleservice

const val PRINT_XOFFSET = "print_x_offset"
