package com.zendevo.net.doublewaveview;

/**
 * One wave layer: colour, base line as a fraction of the height, amplitude and width factor.
 */
public class WaveModel {

	private int waveColor;
	private float baseLine;
	private int waveHeight;
	private int waveWidth;

	public int getWaveColor() {
		return waveColor;
	}

	public void setWaveColor(int waveColor) {
		this.waveColor = waveColor;
	}

	public float getBaseLine() {
		return baseLine;
	}

	public void setBaseLine(float baseLine) {
		this.baseLine = baseLine;
	}

	public int getWaveHeight() {
		return waveHeight;
	}

	public void setWaveHeight(int waveHeight) {
		this.waveHeight = waveHeight;
	}

	public void setWaveWidth(int waveWidth) {
		this.waveWidth = waveWidth;
	}
}
