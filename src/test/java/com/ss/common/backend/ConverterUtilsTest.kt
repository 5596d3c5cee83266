package com.ss.common.backend

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

// The pitch a singer picks in the recorder is sent to the server as LOWER_nn / RAISE_nn.
class ConverterUtilsTest {

    @Test
    fun pitchIsClampedAndPadded() {
        assertEquals("LOWER_03", ConverterUtils.convertRecordingPitch(-3))
        assertEquals("RAISE_12", ConverterUtils.convertRecordingPitch(20))
        assertEquals("LOWER_12", ConverterUtils.convertRecordingPitch(-40))
        assertNull(ConverterUtils.convertRecordingPitch(0))
    }
}
