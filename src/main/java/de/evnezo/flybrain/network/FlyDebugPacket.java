/*
 * Holds one fly's debug snapshot: what brain it runs, its afferent and motor rates, the decoded
 * motor command, its flight state and scheduler load. The server builds it with of() from the
 * entity's latest input, output, command and flight controller, filling in placeholders where
 * parts are null. encode writes every field in one fixed order and decode reads them back in that
 * same order with the same string limits, so adding, removing or reordering a field means changing
 * both together. Rate maps travel as a count followed by name/value pairs, capped at 256 entries.
 */
package de.evnezo.flybrain.network;

import de.evnezo.flybrain.brain.BrainInfo;
import de.evnezo.flybrain.brain.BrainInput;
import de.evnezo.flybrain.brain.BrainOutput;
import de.evnezo.flybrain.brain.BrainScheduler;
import de.evnezo.flybrain.entity.FlyEntity;
import de.evnezo.flybrain.flight.FlightController;
import de.evnezo.flybrain.motor.MotorCommand;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One nearest-fly brain snapshot for the debug HUD: which brain, the afferent drive,
 * the motor decode, the flight state and the scheduler's live numbers. Sent only to
 * players who turned the HUD on.
 */
public record FlyDebugPacket(
        int entityId,
        String backendId,
        String backendName,
        boolean connectome,
        int neurons,
        long edges,
        String lod,
        // afferents (ordered; names from BrainInput channel lists) and motor rates
        Map<String, Float> inputs,
        Map<String, Float> outputs,
        // motor decode
        float thrust,
        float yaw,
        float climb,
        float escape,
        float escapeSide,
        float landing,
        float drive,
        float wingL,
        float wingR,
        String mode,
        // flight state
        float yawDeg,
        float speed,
        float vertical,
        boolean escaping,
        // scheduler / backend perf for the tracked fly
        long spikes,
        float simulatedMs,
        float computeMs,
        int decodedWindows,
        int flightTicks,
        int escapeTriggers,
        // global scheduler snapshot
        int threads,
        float avgComputeMs,
        long overruns,
        long completed,
        // server side
        float serverTickMs,
        // flight state and behaviour layer status
        String behavior) {

    /**
     * The brain info and scheduler may be null; the packet then carries "-", "no brain" and zeros
     * instead of failing.
     */
    public static FlyDebugPacket of(FlyEntity fly, BrainInfo info, BrainScheduler s, float tickMs) {
        BrainInput in = fly.lastInput();
        BrainOutput out = fly.lastOutput();
        MotorCommand m = fly.command();
        FlightController f = fly.flight();
        Map<String, Float> inputs = new LinkedHashMap<>();
        // With no input yet the inputs map stays empty; otherwise it has one entry per channel, in
        // BrainInput.ALL_CHANNELS order, because the map is a LinkedHashMap.
        if (in != null) {
            for (String ch : BrainInput.ALL_CHANNELS) {
                inputs.put(ch, in.rate(ch));
            }
        }
        // With no output yet an empty map is sent; otherwise the output's own rate map is used as
        // it stands.
        Map<String, Float> outputs = out == null ? Map.of() : out.rates();
        // Argument order must match the record's component order exactly, since many neighbouring
        // components share a type and a swap would still compile.
        return new FlyDebugPacket(
                fly.m_19879_(),
                info == null ? "-" : info.id(),
                info == null ? "no brain" : info.displayName(),
                info != null && info.isConnectome(),
                info == null ? 0 : info.neurons(),
                info == null ? 0 : info.synapseEdges(),
                fly.lod().name(),
                inputs, outputs,
                (float) m.thrust(), (float) m.yaw(), (float) m.climb(), (float) m.escape(),
                (float) m.escapeSide(), (float) m.landing(), (float) m.flightDrive(), (float) m.wingL(),
                (float) m.wingR(), m.mode().name(),
                f == null ? 0 : (float) f.yawDeg(),
                f == null ? 0 : (float) (f.speed() * 20.0), // blocks/tick -> blocks/s
                f == null ? 0 : (float) (f.verticalSpeed() * 20.0),
                f != null && f.escaping(),
                out == null ? 0 : out.spikes(),
                out == null ? 0 : (float) out.simulatedMs(),
                out == null ? 0 : (float) out.computeMs(),
                fly.decodedWindows(),
                fly.flightTicks(),
                fly.escapeTriggers(),
                s == null ? 0 : s.threads(),
                s == null ? 0 : (float) s.avgComputeMs(),
                s == null ? 0 : s.overruns(),
                s == null ? 0 : s.completed(),
                tickMs,
                f == null ? "-" : f.state() + "  saccades " + f.saccades() + " (last "
                        + f.saccadeSource().name().toLowerCase() + ")  behaviour layer "
                        + (f.behavior() ? "on" : "off"));
    }

    // ---- wire format ------------------------------------------------------------------------------------------

    public void encode(FriendlyByteBuf b) {
        b.m_130130_(entityId);
        b.m_130072_(backendId, 64);
        b.m_130072_(backendName, 256);
        b.writeBoolean(connectome);
        b.m_130130_(neurons);
        b.m_130103_(edges);
        b.m_130072_(lod, 16);
        writeMap(b, inputs);
        writeMap(b, outputs);
        // The nine motor values go out as plain floats in this order, and decode reads them back
        // into m[0] to m[8] in the same order.
        for (float v : new float[]{thrust, yaw, climb, escape, escapeSide, landing, drive, wingL, wingR}) {
            b.writeFloat(v);
        }
        // Each string limit here (64, 256, 16, 32, 128) must equal the limit decode passes for
        // that field.
        b.m_130072_(mode, 32);
        b.writeFloat(yawDeg);
        b.writeFloat(speed);
        b.writeFloat(vertical);
        b.writeBoolean(escaping);
        b.m_130103_(spikes);
        b.writeFloat(simulatedMs);
        b.writeFloat(computeMs);
        b.m_130130_(decodedWindows);
        b.m_130130_(flightTicks);
        b.m_130130_(escapeTriggers);
        b.m_130130_(threads);
        b.writeFloat(avgComputeMs);
        b.m_130103_(overruns);
        b.m_130103_(completed);
        b.writeFloat(serverTickMs);
        b.m_130072_(behavior, 128);
    }

    public static FlyDebugPacket decode(FriendlyByteBuf b) {
        int id = b.m_130242_();
        String bid = b.m_130136_(64);
        String bname = b.m_130136_(256);
        boolean conn = b.readBoolean();
        int neurons = b.m_130242_();
        long edges = b.m_130258_();
        String lod = b.m_130136_(16);
        Map<String, Float> in = readMap(b);
        Map<String, Float> out = readMap(b);
        float[] m = new float[9];
        for (int i = 0; i < m.length; i++) {
            m[i] = b.readFloat();
        }
        String mode = b.m_130136_(32);
        // Java evaluates arguments left to right, so these inline reads take the remaining fields
        // off the buffer in the same order encode wrote them.
        return new FlyDebugPacket(id, bid, bname, conn, neurons, edges, lod, in, out,
                m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8], mode,
                b.readFloat(), b.readFloat(), b.readFloat(), b.readBoolean(),
                b.m_130258_(), b.readFloat(), b.readFloat(),
                b.m_130242_(), b.m_130242_(), b.m_130242_(),
                b.m_130242_(), b.readFloat(), b.m_130258_(), b.m_130258_(), b.readFloat(),
                b.m_130136_(128));
    }

    private static void writeMap(FriendlyByteBuf b, Map<String, Float> m) {
        // The count written is capped at 256, and the loop below writes no more than that many
        // pairs. With 300 entries, 256 pairs are written and the loop stops on the 257th entry, so
        // the count and the pairs still agree.
        b.m_130130_(Math.min(m.size(), 256));
        int n = 0;
        for (Map.Entry<String, Float> e : m.entrySet()) {
            if (n++ >= 256) {
                break;
            }
            // Keys share a 64-character limit with readMap.
            b.m_130072_(e.getKey(), 64);
            b.writeFloat(e.getValue());
        }
    }

    private static Map<String, Float> readMap(FriendlyByteBuf b) {
        int n = b.m_130242_();
        // A count outside 0 to 256, whether from a corrupt or foreign buffer, fails at once
        // instead of driving a long read loop. The range matches the cap in writeMap.
        if (n < 0 || n > 256) {
            throw new IllegalArgumentException("bad map size " + n);
        }
        // A LinkedHashMap keeps entries in wire order, so the HUD sees inputs in channel order. If
        // a key repeats, the later value replaces the earlier one.
        Map<String, Float> m = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            m.put(b.m_130136_(64), b.readFloat());
        }
        return m;
    }
}
