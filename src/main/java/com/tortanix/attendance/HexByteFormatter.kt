/*
 * Formats a byte as two uppercase hex digits, so -1 gives "FF".
 */
package com.tortanix.attendance

private object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02X".format(b)
}
