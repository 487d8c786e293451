package com.cyletra.ale.nbapi.amon;

import com.cyletra.ale.proto.Schema;

/**
 * Adds per-priority, per-traffic-type and per-rate entries to radio, VAP and station stats
 * builders. Each helper adds an entry only when the tx or rx frame count is above zero. Idle
 * buckets are left out, and a drop count alone adds nothing.
 */
final class AmonMsgDecoderUtils {
	
	private AmonMsgDecoderUtils() {
		
	}
	
	/**
	 * The (int) casts keep only the low 32 bits, so a count above 2147483647 arrives wrapped and
	 * possibly negative.
	 */
	public static void setPriorityStats(Schema.stats_radio.Builder rsBuilder, long tx_f, long rx_f, long tx_d,
			int priority) {

		if (0 < tx_f || 0 < rx_f) {
			// We want to set the priority stats only if there is traffic

			Schema.data_prio_stats.Builder prioStats = Schema.data_prio_stats
					.newBuilder();

			// valueOf returns null for a number outside data_prio, and the protobuf setter then
			// throws NullPointerException. So priority must be a defined value.
			prioStats.setPrio(Schema.data_prio.valueOf(priority));
			prioStats.setRxFrameCount((int) rx_f);
			prioStats.setTxFrameCount((int) tx_f);
			prioStats.setTxDropCount((int) tx_d);
			rsBuilder.addPrioStats(prioStats);
		}
	}
	
	public static void setTrafficTypeStats(Schema.stats_radio.Builder rsBuilder, long tx_f, long rx_f, int type) {
		
		if (0 < tx_f || 0 < rx_f) {
			//We want to set the traffic type stats only if there is traffic

			Schema.data_traffic_type_stats.Builder stats = Schema.data_traffic_type_stats.newBuilder();

			// type must be a defined traffic_type number, for the same reason as priority above.
			stats.setType(Schema.traffic_type.valueOf(type));
			stats.setTxFrameCount((int) tx_f);
			stats.setRxFrameCount((int) rx_f);

			rsBuilder.addTrafficStats(stats);
		}
	}
	
	public static void setDataRateStats(Schema.stats_radio.Builder rsBuilder, long tx_f, long tx_b, long rx_f,
			long rx_b, int rate) {
		if (0 < tx_f || 0 < rx_f) {
			//We want to set the data rate stats only if there is traffic

			Schema.data_rate_stats.Builder stats = Schema.data_rate_stats.newBuilder();

			stats.setRate(rate);
			stats.setTxFrameCount((int) tx_f);
			stats.setTxByteCount((int) tx_b);
			stats.setRxFrameCount((int) rx_f);
			stats.setRxByteCount((int) rx_b);

			rsBuilder.addRateStats(stats);
		}
		
	}
	
	public static void setTrafficTypeStats(Schema.stats_vap.Builder vapBuilder, long tx_f,
			long rx_f, int type) {
		if (0 < tx_f || 0 < rx_f) {
			//We want to set the traffic type stats only if there is traffic

			Schema.data_traffic_type_stats.Builder stats = Schema.data_traffic_type_stats.newBuilder();

			stats.setType(Schema.traffic_type.valueOf(type));
			stats.setTxFrameCount((int) tx_f);
			stats.setRxFrameCount((int) rx_f);

			vapBuilder.addTrafficStats(stats);
		}
	}
	
	/**
	 * Same rules as the radio overload: an entry is added only when there is traffic, and counts
	 * are narrowed to int.
	 */
	public static void setPriorityStats(Schema.stats_vap.Builder vapBuilder, long tx_f, long rx_f,
			long tx_d, int priority) {
		if (0 < tx_f || 0 < rx_f) {
			//We want to set the priority stats only if there is traffic

			Schema.data_prio_stats.Builder prioStats = Schema.data_prio_stats
					.newBuilder();

			prioStats.setPrio(Schema.data_prio.valueOf(priority));
			prioStats.setRxFrameCount((int) rx_f);
			prioStats.setTxFrameCount((int) tx_f);
			prioStats.setTxDropCount((int) tx_d);
			vapBuilder.addPrioStats(prioStats);
		}
	}
	
	public static void setDataRateStats(Schema.stats_vap.Builder vapBuilder, long tx_f, long tx_b,
			long rx_f, long rx_b, int rate) {
		if (0 < tx_f || 0 < rx_f) {
			//We want to set the data rate stats only if there is traffic

			Schema.data_rate_stats.Builder stats = Schema.data_rate_stats.newBuilder();

			stats.setRate(rate);
			stats.setTxFrameCount((int) tx_f);
			stats.setTxByteCount((int) tx_b);
			stats.setRxFrameCount((int) rx_f);
			stats.setRxByteCount((int) rx_b);

			vapBuilder.addRateStats(stats);
		}
		
	}
	
	/**
	 * Same rules as the radio overload: an entry is added only when there is traffic, and counts
	 * are narrowed to int.
	 */
	public static void setPriorityStats(Schema.stats_station.Builder ssBuilder, long tx_f, long rx_f, long tx_d, int priority) {
		if (0 < tx_f || 0 < rx_f) {
			//We want to set the priority stats only if there is traffic

			Schema.data_prio_stats.Builder prioStats = Schema.data_prio_stats
					.newBuilder();

			prioStats.setPrio(Schema.data_prio.valueOf(priority));
			prioStats.setRxFrameCount((int) rx_f);
			prioStats.setTxFrameCount((int) tx_f);
			prioStats.setTxDropCount((int) tx_d);

			ssBuilder.addPrioStats(prioStats);
		}
	}
	
	
	public static void setDataRateStats(Schema.stats_station.Builder ssBuilder, long tx_f, long tx_b, long rx_f, long rx_b, int rate) {
		if (0 < tx_f || 0 < rx_f) {
			//We want to set the data rate stats only if there is traffic

			Schema.data_rate_stats.Builder stats = Schema.data_rate_stats.newBuilder();

			stats.setRate(rate);
			stats.setTxFrameCount((int) tx_f);
			stats.setTxByteCount((int) tx_b);
			stats.setRxFrameCount((int) rx_f);
			stats.setRxByteCount((int) rx_b);

			ssBuilder.addRateStats(stats);
		}
	}

}
