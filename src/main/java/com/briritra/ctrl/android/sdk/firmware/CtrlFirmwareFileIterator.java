package com.briritra.ctrl.android.sdk.firmware;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Simple iterator over array with firmware data with possibility to pad the last packet to the specified alignment.
 */
@PrivateApi
class CtrlFirmwareFileIterator implements Iterator<byte[]> {
	private final byte[] data;
	private final int dataLength;
	private final int packetLength;
	private final byte alignWith;
	private final int alignmentWidth;
	private final byte[] buffer;

	private int index = 0;

	CtrlFirmwareFileIterator(@NonNull byte[] data, @IntRange(from = 0) int packetLength, byte alignWith, @IntRange(from = 0) int alignmentWidth) {
		this.data = data;
		this.packetLength = packetLength;
		this.alignWith = alignWith;
		this.alignmentWidth = alignmentWidth;
		this.dataLength = data.length;
		this.buffer = new byte[packetLength];
	}

	@Override
	public boolean hasNext() {
		return index < dataLength;
	}

	@Override
	public byte[] next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		byte[] result;
		// The last short packet is padded with alignWith up to a multiple of alignmentWidth. For
		// example, with packetLength 20, 45 bytes of data and width 4, the third call has 5 bytes
		// left and returns 5 + 3 = 8 bytes; 16 bytes left are returned as they are.
		if (index + packetLength > dataLength) {
			int packetDifference = index + packetLength - dataLength;
			int allAvailableDataAfterIndex = packetLength - packetDifference;
			int actualLength = (allAvailableDataAfterIndex + alignmentWidth - 1) / alignmentWidth * alignmentWidth;
			result = new byte[actualLength];
			System.arraycopy(data, index, result, 0, packetLength - packetDifference);
			Arrays.fill(result, packetLength - packetDifference, actualLength, alignWith);
		} else {
			// Full packets reuse one shared buffer, so each result is overwritten by the next call
			// and must be consumed or copied first.
			System.arraycopy(data, index, buffer, 0, packetLength);
			result = buffer;
		}
		// The index advances by a whole packet even after a short one, which moves it past
		// dataLength and ends the iteration.
		index += packetLength;
		return result;
	}
}
