package com.cyletra.ale.nbapi.amon;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

import reactor.core.Reactor;

public class AmonMsgDecoder {

	private final Reactor reactor;

	public AmonMsgDecoder(Reactor reactor) {
		this.reactor = reactor;
	}

	public void decodeMessageUserInfo(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) {}
	public void decodeMessageRadioStats(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) {}
	public void decodeVapStatsMessage(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) {}
	public void decodeStationStatsMessage(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) {}
	public void decodeMessageSecurity(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts, AmonDefs.AmonMessageIds msgId) {}
	public void decodeMessagefwApp(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) {}
	public void decodeMessageVisibilityRec(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) {}
	public void decodeFwWebCCInfoMessage(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) {}
	public void decodeDestinationMessage(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) {}
	public void decodeVirtAccessPointMessage(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) {}
	public void decodeMessageAPInfo(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts, InetAddress lmsIp) {}
	public void decodeMessageRadioInfo(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) {}
	public void decodeMessageDhcpInfo(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts, AmonDefs.AmonMessageIds msgId) {}
	public void decodeMessagePassiveApStats(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts, AmonDefs.AmonMessageIds msgId) {}
	public void decodeMessagePassiveCtrlStats(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) {}
	public void decodeMessageDnsInfo(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) {}
}
