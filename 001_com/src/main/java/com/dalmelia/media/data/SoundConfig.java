/*
 * Plain mutable holder of public int and float sound settings with no behaviour; each field starts
 * at zero until assigned.
 */
package com.dalmelia.media.data;

public class SoundConfig {
    public int ec_delay;
    public int ec_tail_len;
    public int ec_framesize;
	public float el_speed;
	public float el_thres;
	public float el_force;
	public int el_sustain;
	public float el_transmit_thres;
	public float ng_thres;
	public float ng_floorgain;
	public int dc_removal;
}
