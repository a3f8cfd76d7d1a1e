package de.evnezo.flybrain.brain;

/** Static, immutable description of a brain backend instance + its network size. */
public record BrainInfo(
        String id,
        String displayName,
        /** Human-readable dataset / network name. */
        String dataset,
        /** Human-readable license of the underlying data/code. */
        String license,
        /** True if the loaded data is a real connectome. */
        boolean isConnectome,
        int neurons,
        long synapseEdges,
        /** True if the backend exposes motor/readout neurons in its output rates. */
        boolean hasMotorNeurons,
        /** Provenance information as JSON. */
        String provenanceJson
) {}
