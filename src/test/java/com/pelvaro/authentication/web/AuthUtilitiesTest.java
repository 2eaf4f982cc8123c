/*
 * Checks that AuthUtilities.bytesToHexString writes each byte as two lowercase hex digits and
 * gives an empty result for null.
 */
package com.pelvaro.authentication.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 *  The hex form of the auth token.
 */
public class AuthUtilitiesTest
{
    @Test
    public void bytesToHexStringGivesTwoDigitsForEachByte()
    {
        assertEquals("0aff", AuthUtilities.bytesToHexString(new byte[] { 0x0a, (byte) 0xff }));
        assertEquals("", AuthUtilities.bytesToHexString(null));
    }
}
