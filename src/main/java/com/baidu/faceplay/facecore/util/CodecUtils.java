package com.baidu.faceplay.facecore.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import junit.framework.Assert;

/**
 * Lookups over the device codec list used to pick an encoder and its input color format.
 */
public class CodecUtils {

	/**
	 * Returns the first encoder (or decoder, per isEncoder) supporting the
	 * specified MIME type, or null if no match was found.
	 */
	public static MediaCodecInfo findCodec(String mimeType, boolean isEncoder) {
		// Scans in list order, so the first matching codec wins even if a later one would be
		// preferred.
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

			if (isEncoder == info.isEncoder()) {
				String[] types = info.getSupportedTypes();
				for (int j = 0; j < types.length; j++) {
					// MIME comparison ignores case, so "video/AVC" matches "video/avc".
					if (types[j].equalsIgnoreCase(mimeType)) {
						return info;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first color format of the codec that isSupportedColorFormat
	 * accepts. If no match is found, fails via Assert.
	 */
	public static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {

		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);

		for (int i = 0; i < capabilities.colorFormats.length; i++) {
			int colorFormat = capabilities.colorFormats[i];
			if (isSupportedColorFormat(colorFormat)) {
				return colorFormat;
			}
		}

		// Throws an AssertionFailedError; the return below only satisfies the compiler.
		Assert.fail("couldn't find a good color format for " +
				codecInfo.getName() + " / " + mimeType);
		return 0;   // not reached
	}

	/**
	 * Only YUV420 planar and semi-planar layouts are accepted, matching what the color conversion
	 * can write.
	 */
	public static boolean isSupportedColorFormat(int colorFormat) {
		switch (colorFormat) {
			// planar and semi-planar YUV420
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				return true;
			default:
				return false;
		}
	}

}
