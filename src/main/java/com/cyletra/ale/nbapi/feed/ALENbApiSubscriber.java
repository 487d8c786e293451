/*
 * Receives two-frame messages (topic, then protobuf bytes) from a ZeroMQ PULL socket on a
 * dedicated daemon thread, counts them per topic, and passes them through a Reactor ring-buffer
 * processor to RawMsgConsumer. RawMsgConsumer deserializes each one with ALENbMessageUtil and
 * hands the builder, topic and receive time to the inherited receive method. The constructor
 * builds the processor, and startSubscriber launches the receive loop, which reopens its socket
 * whenever a receive throws. Throughput is logged once every 500000 consumed messages.
 */
package com.cyletra.ale.nbapi.feed;

import com.cyletra.ale.nbapi.feed.util.MathUtils;
import com.cyletra.ale.nbapi.feed.util.ZmqContext;
import com.cyletra.ale.proto.Schema;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZMQ;

import reactor.core.processor.Operation;
import reactor.core.processor.Processor;
import reactor.core.processor.spec.ProcessorSpec;
import reactor.function.Consumer;
import reactor.function.Supplier;

public class ALENbApiSubscriber extends NbEventMessageReceiver {

    /**
     * Read each time the loop opens a socket, so a setEndpoint call takes effect at the next
     * reconnect.
     */
    private String endpoint;
    private String name;

    /**
     * The total counts every topic frame received, even one with no payload frame after it; the
     * per-topic counters split that same count, with unmatched topics going to otherMsgCount.
     */
    private static Counter  totalMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "Total-IncomingMsgCount"));
    private static Counter  locationMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "LocationMsgCount"));
    private static Counter  stationMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "StationMsgCount"));
    private static Counter  flrMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "FloorMsgCount"));
    private static Counter  bldgMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "BuildingMsgCount"));
    private static Counter  cmpMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "CampusMsgCount"));
    private static Counter  radioMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "RadioMsgCount"));
    private static Counter  apMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "AccessPointMsgCount"));
    private static Counter  vapMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "VirtAccessPointMsgCount"));
    private static Counter  presenceMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "PresenceMsgCount"));
    private static Counter  rssiMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "RssiMsgCount"));
    private static Counter  destMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "DstMsgCount"));
    private static Counter  appMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "AppMsgCount"));
    private static Counter  vrMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "VisiRecMsgCount"));
    private static Counter  passiveApStationMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "AmonPassiveApMsgCount"));
    private static Counter  passiveCtrlStationMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "AmonPassiveCtrlMsgCount"));
    private static Counter  securityMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "AmonSecurityMsgCount"));
    private static Counter  dhcpMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "AmonDhcpMsgCount"));
    private static Counter  dnsMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "AmonDnsMsgCount"));
    private static Counter  controllerMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "AmonControllerMsgCount"));
    private static Counter  topologyMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "AmonTopologyMsgCount"));
    private static Counter  otherMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "OtherMsgCount"));


    final static Logger LOG = LoggerFactory.getLogger (ALENbApiSubscriber.class);

    /**
     * Built without multiThreadedProducer, matching the single receive thread that commits into
     * it.
     */
    private Processor<IRawMessageInfo> processor = null;
    /**
     * consumerCount and now are used only by RawMsgConsumer to measure one throughput window; now
     * starts at construction time, so the first rate includes any time before messages arrived.
     */
    private int consumerCount = 0;
    private long now = System.currentTimeMillis();

    public ALENbApiSubscriber(String name, String endPoint) {

        this.name = name;
        this.endpoint = endPoint;
        final RawMsgConsumer rawMsgConsumer = new RawMsgConsumer();
        // Sized as in the publisher: 256 slots per available processor, rounded by roundToPower2
        // for the ring buffer.
        int dataBufferSize = MathUtils.roundToPower2(256 * Runtime.getRuntime().availableProcessors());
        processor = new ProcessorSpec<IRawMessageInfo>()
                .dataSupplier(new Supplier<IRawMessageInfo>() {
                    @Override
                    public IRawMessageInfo get() {
                        return new IRawMessageInfo();
                    }
                })
                .consume(rawMsgConsumer)
                .dataBufferSize(dataBufferSize)
                .get();
    }

    /**
     * Covers more topics than the publisher's map, for example location, presence, floor, building
     * and campus; any other topic, including an empty one, counts as other.
     */
    private void updateMsgCounters(String topic) {
        switch (topic) {
            case "location":
                locationMsgCount.inc();
                break;
            case "station":
                stationMsgCount.inc();
                break;
            case "presence":
                presenceMsgCount.inc();
                break;
            case "floor":
                flrMsgCount.inc();
                break;
            case "building":
                bldgMsgCount.inc();
                break;
            case "campus":
                cmpMsgCount.inc();
                break;
            case "radio":
                radioMsgCount.inc();
                break;
            case "access_point":
                apMsgCount.inc();
                break;
            case "virtual_access_point":
                vapMsgCount.inc();
                break;
            case "rssi":
                rssiMsgCount.inc();
                break;
            case "application":
                appMsgCount.inc();
                break;
            case "destination":
                destMsgCount.inc();
                break;
            case "visibility_rec":
                vrMsgCount.inc();
                break;
            case "security_info":
                securityMsgCount.inc();
                break;
            case "passive_ap_stats":
                passiveApStationMsgCount.inc();
                break;
            case "passive_ctrl_stats":
                passiveCtrlStationMsgCount.inc();
                break;
            case "dhcp_message":
                dhcpMsgCount.inc();
                break;
            case "dns_message":
                dnsMsgCount.inc();
                break;
            case "controller":
                controllerMsgCount.inc();
                break;
            default:
                otherMsgCount.inc();
        }

    }
    /**
     * As a daemon, the thread does not keep the JVM alive. Its name carries the subscriber name so
     * it can be told apart in thread dumps.
     */
    void startSubscriber() {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveMsgs();
            }
        });
        t.setDaemon(true);
        t.setName("ALENbApiSubscriber - "+ name);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * The outer loop never exits. Each pass opens a PULL socket, connects it, reads until an
     * exception, and the finally block closes the socket before the next pass reconnects with no
     * delay.
     */
    protected void receiveMsgs() {
        // a new socket is opened whenever the current one fails
        while(true) {
            ZMQ.Socket subscriber = null;
            try {
                subscriber = ZmqContext.getCurrent().socket(ZMQ.PULL);
                subscriber.setHWM(2000);
                // Every instance sets the same fixed identity bytes.
                subscriber.setIdentity("nbapiSub".getBytes());
                subscriber.connect(endpoint);
                LOG.error(name + " connected to helper server successfully at " + endpoint);
                boolean bSockAlive = true;
                while(bSockAlive) {
                    try {
                        // Blocks until the first frame arrives; that frame is treated as the
                        // topic.
                        final String topic = subscriber.recvStr();
                        totalMsgCount.inc();
                        updateMsgCounters(topic);
                        // The payload is read only when more frames follow, so a single-frame
                        // message is counted but never queued.
                        if (subscriber.hasReceiveMore()) {
                            byte[] rawBytes = subscriber.recv(0);
                            if (rawBytes != null) {
                                // The bytes are stored in a reused slot together with the receive
                                // time. Deserialization then runs on the processor's consumer
                                // instead of slowing the socket thread.
                                Operation<IRawMessageInfo> op = processor.prepare();
                                IRawMessageInfo rawMsg = op.get();
                                rawMsg.setTopic(topic);
                                rawMsg.setRawMsg(rawBytes);
                                rawMsg.setCreateTime(System.currentTimeMillis());
                                op.commit();

                            }

                        }
                    } catch (final Exception e1) {
                        // Any exception ends the inner loop, so the finally block closes this
                        // socket and the outer loop opens a new one.
                        bSockAlive = false;
                        LOG.error("Exception in receiver thread ", e1);
                    }
                }
            }
            finally{
                if(subscriber != null)
                      subscriber.close();
            }
        }
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    class RawMsgConsumer implements Consumer<IRawMessageInfo>{

        @Override
        public void accept(final IRawMessageInfo rawMsg) {
            consumerCount++;

            final Schema.nb_event protoEventMsg = ALENbMessageUtil.deserializeEventFrom(rawMsg);
            Schema.nb_event.Builder protoEventBuilder = protoEventMsg.toBuilder();
            // The builder comes from a freshly deserialized message, and the create time is the
            // moment the socket read finished, not when this consumer ran.
            receive(protoEventBuilder, rawMsg.getTopic(), rawMsg.getCreateTime());

            // log the throughput every 500000 messages
            if(consumerCount == 500000) {
                long ts = System.currentTimeMillis();
                // Example: 500000 messages over 10000 ms give 500000*1000/10000 = 50000 msgs/sec.
                // The 1000L keeps the product in long arithmetic, because 500000*1000 would
                // overflow an int.
                long rate = consumerCount*1000L/(ts - now);
                LOG.warn(name + ": Rate in msgs/sec " +rate);
                // Moving now and zeroing the count starts the next 500000-message window from this
                // moment.
                now = ts;
                consumerCount = 0;
            }

        }
    }
}
