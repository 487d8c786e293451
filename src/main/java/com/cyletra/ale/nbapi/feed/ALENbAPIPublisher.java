/*
 * Queues northbound protobuf event builders from any number of producer threads into a Reactor
 * ring-buffer processor, whose consumer sends each one on a single ZeroMQ socket as a two-frame
 * message: the topic, then the serialized event. The setters must run before startPublisher,
 * because that method creates the socket and processor from the current field values; later setter
 * calls change nothing already built. addEvent throws IllegalStateException until startPublisher
 * has run. After each send, a per-topic Codahale counter is incremented, and static fields time
 * batches of CENbMessageService.PUBLISH_COUNTER sends for a debug log line.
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

public class ALENbAPIPublisher
{

    private final static Logger LOG = LoggerFactory.getLogger(ALENbAPIPublisher.class);

    /**
     * These are static, so every consumer instance shares them; counter holds the sends since the
     * last timing log, and start holds the time the current batch began.
     */
    static int counter = 0;
    static long start = 0, now = 0;

    /**
     * Each counter is looked up in the shared CENbMessageService registry by a name built from the
     * class and a suffix; the registry returns the existing counter if that name is already
     * registered.
     */
    private static Counter stationZmqPublishCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbAPIPublisher.class, "Station-ZMQPublishCount"));
    private static Counter appZmqPublishCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbAPIPublisher.class, "Application-ZMQPublishCount"));
    private static Counter visRecZmqPublishCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbAPIPublisher.class, "VisRec-ZMQPublishCount"));
    private static Counter destZmqPublishCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbAPIPublisher.class, "Destination-ZMQPublishCount"));
    private static Counter vapZmqPublishCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbAPIPublisher.class, "VAP-ZMQPublishCount"));
    private static Counter apZmqPublishCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbAPIPublisher.class, "AP-ZMQPublishCount"));
    private static Counter radioZmqPublishCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbAPIPublisher.class, "Radio-ZMQPublishCount"));
    private static Counter unknownZmqPublishCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbAPIPublisher.class, "Unknown-ZMQPublishCount"));
    private static Counter rssiZmqPublishCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbAPIPublisher.class, "RssiZMQPublishCount"));
    /**
     * These four names are built from ALENbApiSubscriber.class, so in the registry they appear
     * under the subscriber class name rather than this class.
     */
    private static Counter  passiveApStationZmqPublishCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "Passive-ZmqPublishCount"));
    private static Counter  passiveCtrlStationZmqPublishCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "PassiveCtrl-ZmqPublishCount"));
    private static Counter  securityZmqPublishCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "Security-ZmqPublishCount"));
    private static Counter  dhcpZmqPublishCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "Dhcp-ZmqPublishCount"));
    private static Counter  dnsZmqPublishCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ALENbApiSubscriber.class, "Dns-ZmqPublishCount"));

    /**
     * Maps a topic to its publish counter; any topic not listed here, for example "location", goes
     * to the unknown counter. A null topic makes the string switch throw NullPointerException,
     * which reaches accept's catch after the message was already sent.
     */
    private static void incrementCounters(String topic) {
        switch(topic) {
            case "station":
                stationZmqPublishCount.inc();
                break;
            case "rssi":
                rssiZmqPublishCount.inc();
                break;
            case "visibility_rec":
                visRecZmqPublishCount.inc();
                break;
            case "application":
                appZmqPublishCount.inc();
                break;
            case "destination":
                destZmqPublishCount.inc();
                break;
            case "virtual_access_point":
                vapZmqPublishCount.inc();
                break;
            case "access_point":
                apZmqPublishCount.inc();
                break;
            case "radio":
                radioZmqPublishCount.inc();
                break;
            case "security_info":
                securityZmqPublishCount.inc();
                break;
            case "passive_ap_stats":
                passiveApStationZmqPublishCount.inc();
                break;
            case "passive_ctrl_stats":
                passiveCtrlStationZmqPublishCount.inc();
                break;
            case "dhcp_message":
                dhcpZmqPublishCount.inc();
                break;
            case "dns_message":
                dnsZmqPublishCount.inc();
                break;
            default:
                unknownZmqPublishCount.inc();
        }
    }

    /**
     * Slot type for the ring buffer: the processor pre-allocates these through the data supplier,
     * and addEvent overwrites topic and builder in a claimed slot instead of allocating a new
     * frame.
     */
    static class NbEventFrame {
        private String topic = null;
        private Schema.nb_event.Builder eventBuilder = null;

        public Schema.nb_event.Builder getEventBuilder() {
            return eventBuilder;
        }
        public String getTopic() {
            return topic;
        }
        public void setTopic(String t) {
            topic = t;
        }
        public void setEventBuilder(Schema.nb_event.Builder evBuilder) {
            eventBuilder = evBuilder;
        }
    }

    static class NbEventConsumer implements Consumer<NbEventFrame> {

        private ZMQ.Socket skt = null;

        /**
         * Any failure in socket creation, bind or connect is only logged, and construction still
         * completes.
         */
        public NbEventConsumer(ZMQ.Context ctx, String ep, int socketType, boolean useBind) {
            try {
                skt = ctx.socket(socketType);
                // A high-water mark of 2000 caps the messages ZeroMQ queues per peer; on a PUB
                // socket, messages beyond it are dropped rather than blocking.
                skt.setHWM(2000);
                if(useBind)
                    skt.bind(ep);
                else
                    skt.connect(ep);

            } catch (Throwable e) {
                LOG.error("Caught exception:", e);
            }
        }

        @Override
        public void accept(NbEventFrame t) {
            try{
                Schema.nb_event.Builder bld = t.getEventBuilder();
                // buildPartial skips the required-field check, so an incomplete event is still
                // serialized instead of throwing UninitializedMessageException.
                Schema.nb_event nbEvent = bld.buildPartial();
                // topic frame first, then the serialized event
                skt.send(t.getTopic(),ZMQ.SNDMORE);
                // Flag 0 ends the multipart message, so receivers get topic and payload together;
                // SUB-side prefix filters match against the first frame.
                skt.send(nbEvent.toByteArray(),0);

                // Example with PUBLISH_COUNTER 1000: the first send records start, the 1000th logs
                // the elapsed milliseconds for 1000 events, and the reset to 0 makes the next send
                // open a new window.
                if(counter == 0)
                    start = System.currentTimeMillis();
                counter++;
                incrementCounters(t.getTopic());
                if(counter == CENbMessageService.PUBLISH_COUNTER) {
                    now = System.currentTimeMillis();
                    LOG.debug("Time to publish " + counter + " events " + (now-start));
                    counter = 0;

                }
            } catch(Throwable e) {
                LOG.error("NbEventConsumer caught execption: ", e);
            }

        }
    }

    /**
     * By default the publisher binds a PUB socket on port 7779 on all interfaces.
     */
    private String zmqEndpoint = "tcp://*:7779";
    private int zmqSocketType = ZMQ.PUB;
    private boolean zmqUseBind = true;
    private Processor<NbEventFrame> processor = null;

    public void setEndpoint(String endpoint) {
        this.zmqEndpoint = endpoint;
    }
    /**
     * Matching ignores case, and an unrecognized string leaves the current type unchanged (PUB by
     * default).
     */
    public void setZmqSocketType(String type) {
        if (type.equalsIgnoreCase("ZMQ_PAIR")){
            this.zmqSocketType = ZMQ.PAIR;
        } else if (type.equalsIgnoreCase("ZMQ_PUB")){
            this.zmqSocketType = ZMQ.PUB;
        } else if (type.equalsIgnoreCase("ZMQ_SUB")){
            this.zmqSocketType = ZMQ.SUB;
        } else if (type.equalsIgnoreCase("ZMQ_REQ")){
            this.zmqSocketType = ZMQ.REQ;
        } else if (type.equalsIgnoreCase("ZMQ_REP")){
            this.zmqSocketType = ZMQ.REP;
        } else if (type.equalsIgnoreCase("ZMQ_DEALER")){
            this.zmqSocketType = ZMQ.DEALER;
        } else if (type.equalsIgnoreCase("ZMQ_ROUTER")){
            this.zmqSocketType = ZMQ.ROUTER;
        } else if (type.equalsIgnoreCase("ZMQ_PULL")){
            this.zmqSocketType = ZMQ.PULL;
        } else if (type.equalsIgnoreCase("ZMQ_PUSH")){
            this.zmqSocketType = ZMQ.PUSH;
        } else if (type.equalsIgnoreCase("ZMQ_XPUB")){
            this.zmqSocketType = ZMQ.XPUB;
        } else if (type.equalsIgnoreCase("ZMQ_XSUB")){
            this.zmqSocketType = ZMQ.XSUB;
        }
    }
    public void setUseBind(boolean useBind) {
        this.zmqUseBind = useBind;
    }
    /**
     * The socket is created here with the endpoint, type and bind flag as they stand now. The
     * buffer gets 256 slots per available processor (8 processors give 2048) passed through
     * roundToPower2, since the ring buffer size must be a power of two.
     */
    public void startPublisher() {
        final NbEventConsumer consumer = new NbEventConsumer(ZmqContext.getCurrent(), zmqEndpoint,
                zmqSocketType, zmqUseBind);
        int dataBufferSize = MathUtils.roundToPower2(256 * Runtime.getRuntime().availableProcessors());
        processor = new ProcessorSpec<NbEventFrame>()
                .dataSupplier(new Supplier<NbEventFrame>() {
                    @Override
                    public NbEventFrame get() {
                        return new NbEventFrame();
                    }
                })
                .consume(consumer)
                .dataBufferSize(dataBufferSize)
                .multiThreadedProducer().get();
    }

    /**
     * Claims a slot, fills it and commits. The builder is stored by reference and only built when
     * the consumer sends it, so callers must not modify it after this call.
     */
    public void addEvent (String topic, Schema.nb_event.Builder eventBuilder) {
        if(processor == null)
            throw new IllegalStateException("processor is null");

        Operation<NbEventFrame> op = processor.prepare();
        NbEventFrame f = op.get();
        f.setTopic(topic);
        f.setEventBuilder(eventBuilder);
        op.commit();
    }

}
