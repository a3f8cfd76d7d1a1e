#!/usr/bin/env python3
# The project's Brian2 reference server for the python-ref backend (PythonReferenceBrain): it
# speaks that backend's protocol and simulates the network with Brian2.
#
# Run with Debian's Python and Brian2 (apt-get install -y python3-brian):
#   /usr/bin/python3 tools/python_reference_server.py --port 47291 [--fbrain PATH]
#
# Protocol: one JSON object per line each way, on 127.0.0.1.
#   {"op":"hello"}                            -> {"info": {displayName, dataset, license, neurons,
#                                                 edges, hasMotorNeurons, provenance}}
#   {"op":"create","seed":N}                  -> {"state": id}
#   {"op":"step","state":id,"ms":X,"rates":{channel: Hz}}
#                                             -> {"rates": {...}, "inputRates": {...},
#                                                 "spikes": N, "simMs": X}
# Any failure answers {"error": "..."} and the connection stays open; a state id the server does
# not hold answers "unknown state N", which the backend takes as the cue to create a new state.

import argparse
import json
import math
import os
import socketserver
import struct
import threading

import numpy as np
from brian2 import (Hz, Network, NeuronGroup, PoissonGroup, Synapses, defaultclock, get_device,
                    mV, ms, prefs)

# The numpy target needs no compiler, so the first run of a state starts without a build step.
prefs.codegen.target = "numpy"

DEFAULT_FBRAIN = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main",
                              "resources", "assets", "flybrain", "brains", "malecns_flight.fbrain")

# The 16 stimulus channels of BrainInput.ALL_CHANNELS, in that order. Populations with these names
# are driven; every other population is reported as an output.
ALL_CHANNELS = ["LC4_L", "LC4_R", "LPLC2_L", "LPLC2_R", "LC11_L", "LC11_R",
                "LC10a_L", "LC10a_R", "HS_L", "HS_R", "VS_L", "VS_R",
                "OCELLAR_L", "OCELLAR_R", "JO_CE_L", "JO_CE_R"]

# LifParams.SHIU_2024. The Poisson kick is w_syn * 250 = 68.75 mV, so every input spike drives its
# neuron over threshold on the next step.
DT_MS = 0.1
W_SYN_MV = 0.275
NAMESPACE = {
    "v_rest": -52.0 * mV, "v_reset": -52.0 * mV, "v_th": -45.0 * mV,
    "tau_m": 20.0 * ms, "tau_syn": 5.0 * ms, "kick": W_SYN_MV * 250.0 * mV,
}
REFRACTORY_MS = 2.2
DELAY_MS = 1.8
defaultclock.dt = DT_MS * ms

# Conductance-like synaptic current g as in LifEngine: both variables freeze while refractory,
# and a spike resets v and clears g. count holds the spikes of the current step request.
EQUATIONS = """
dv/dt = (g - (v - v_rest)) / tau_m : volt (unless refractory)
dg/dt = -g / tau_syn : volt (unless refractory)
rfc : second (constant)
count : integer
"""

FBRAIN_MAGIC = 0x4642524E


class RequestError(Exception):
    pass


class Fbrain:
    """The parts of an .fbrain v1 file (FbrainNetwork.read) the simulation needs."""

    def __init__(self, path):
        with open(path, "rb") as f:
            data = f.read()
        self._data, self._pos = data, 0
        if self._int() != FBRAIN_MAGIC:
            raise ValueError("not an .fbrain file (bad magic): " + path)
        version = self._int()
        if version != 1:
            raise ValueError("unsupported .fbrain version %d" % version)
        self.provenance_text = self._str()
        self.neurons = self._int()
        self.edges = self._int()
        self._array(">i8", self.neurons)  # body ids
        for _ in range(self._int()):
            self._str()  # type names
        self._array(">i4", self.neurons)  # type index
        self._array("i1", self.neurons)  # side
        self._array("i1", self.neurons)  # sign, already baked into the weights
        offsets = self._array(">i4", self.neurons + 1).astype(np.int64)
        self.targets = self._array(">i4", self.edges).astype(np.int64)
        # Signed synapse counts; each row of the CSR arrays belongs to one pre neuron.
        self.weights = self._array(">f4", self.edges).astype(np.float64)
        self.sources = np.repeat(np.arange(self.neurons), np.diff(offsets))
        pops = {}
        for _ in range(self._int()):
            name = self._str()
            pops[name] = self._array(">i4", self._int()).astype(np.int64)
        # Sorted by name, as FbrainNetwork.read returns them.
        self.populations = dict(sorted(pops.items()))
        text = self.provenance_text.strip()
        self.provenance = json.loads(text) if text else {}
        if not isinstance(self.provenance, dict):
            self.provenance = {}
        self.inputs = {ch: self.populations[ch] for ch in ALL_CHANNELS if ch in self.populations}
        self.outputs = {k: v for k, v in self.populations.items() if k not in self.inputs}
        del self._data

    def _int(self):
        (v,) = struct.unpack_from(">i", self._data, self._pos)
        self._pos += 4
        return v

    def _str(self):
        n = self._int()
        s = self._data[self._pos:self._pos + n].decode("utf-8")
        self._pos += n
        return s

    def _array(self, dtype, count):
        a = np.frombuffer(self._data, dtype=dtype, count=count, offset=self._pos)
        self._pos += a.nbytes
        return a

    def info(self):
        dataset = str(self.provenance.get("dataset", "unknown"))
        return {
            "displayName": "Connectome LIF (%s)" % dataset,
            "dataset": dataset,
            "license": str(self.provenance.get("license", "unknown")),
            "neurons": self.neurons,
            "edges": self.edges,
            "hasMotorNeurons": any(k.startswith("MN_") for k in self.populations),
            "provenance": self.provenance,
        }


class Simulation:
    """One brain state: its own Brian2 Network, kept between steps, and its own random stream."""

    def __init__(self, net, seed_value):
        self.net = net
        group = NeuronGroup(net.neurons, EQUATIONS, threshold="v > v_th",
                            reset="v = v_reset; g = 0*mV; count += 1", refractory="rfc",
                            method="exact", namespace=NAMESPACE)
        group.v = NAMESPACE["v_rest"]
        # As in LifEngine, driven neurons have no refractory period and no recurrent input: they
        # follow their channel only.
        driven = np.zeros(net.neurons, dtype=bool)
        for idx in net.inputs.values():
            driven[idx] = True
        group.rfc = np.where(driven, 0.0, REFRACTORY_MS) * ms
        objects = [group]
        keep = ~driven[net.targets]
        if keep.any():
            recurrent = Synapses(group, group, model="w : volt",
                                 on_pre="g_post += w * int(not_refractory_post)",
                                 delay=DELAY_MS * ms, namespace=NAMESPACE)
            recurrent.connect(i=net.sources[keep], j=net.targets[keep])
            recurrent.w = net.weights[keep] * W_SYN_MV * mV
            objects.append(recurrent)
        # One Poisson source per (channel, neuron) pair; each channel owns a slice of sources.
        self.slices, start, post = {}, 0, []
        for ch, idx in net.inputs.items():
            self.slices[ch] = slice(start, start + len(idx))
            start += len(idx)
            post.append(idx)
        self.poisson = None
        if start:
            self.poisson = PoissonGroup(start, rates=np.zeros(start) * Hz)
            kicks = Synapses(self.poisson, group, on_pre="v_post += kick", namespace=NAMESPACE)
            kicks.connect(i=np.arange(start), j=np.concatenate(post))
            objects += [self.poisson, kicks]
        self.group = group
        self.network = Network(*objects)
        # Each state starts from its own seed; its random stream is swapped in around each run.
        device = get_device()
        device.seed(seed_value)
        # A zero-length run prepares the code objects now rather than in the first step.
        self.network.run(0 * ms)
        self.random_state = device.get_random_state()

    def step(self, rates, bio_ms):
        # Like ConnectomeLifBrain: at least one step, and the reported time is steps * dt.
        steps = max(1, int(math.floor(bio_ms / DT_MS + 0.5)))
        if self.poisson is not None:
            r = np.zeros(self.poisson.N)
            for ch, sl in self.slices.items():
                r[sl] = rates.get(ch, 0.0)
            self.poisson.rates = r * Hz
        self.group.count = 0
        device = get_device()
        device.set_random_state(self.random_state)
        self.network.run(steps * DT_MS * ms)
        self.random_state = device.get_random_state()
        counts = np.asarray(self.group.count[:], dtype=np.int64)
        seconds = steps * DT_MS / 1000.0

        def rate(idx):
            return float(counts[idx].sum() / (len(idx) * seconds)) if len(idx) else 0.0

        return {
            "rates": {k: rate(idx) for k, idx in self.net.outputs.items()},
            "inputRates": {k: rate(idx) for k, idx in self.net.inputs.items()},
            "spikes": int(counts.sum()),
            "simMs": steps * DT_MS,
        }


class ReferenceServer(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, port, net):
        super().__init__(("127.0.0.1", port), Handler)
        self.net = net
        self.states = {}
        self.next_id = 0
        # Brian2 is not thread-safe, so one lock covers the state dict and every simulation.
        self.lock = threading.Lock()

    def answer(self, req):
        if not isinstance(req, dict):
            raise RequestError("request must be a JSON object")
        op = req.get("op")
        if op == "hello":
            return {"info": self.net.info()}
        if op == "create":
            seed_value = number(req, "seed", int)
            # numpy seeds must be non-negative, so the 64-bit seed is split into two 32-bit words
            # (Brian2's seed() takes only an int, so the device is seeded directly).
            seed_value &= 0xFFFFFFFFFFFFFFFF
            with self.lock:
                sim = Simulation(self.net, [seed_value & 0xFFFFFFFF, seed_value >> 32])
                state_id = self.next_id
                self.next_id += 1
                self.states[state_id] = sim
            return {"state": state_id}
        if op == "step":
            state_id = number(req, "state", int)
            bio_ms = number(req, "ms", float)
            if not bio_ms > 0 or math.isinf(bio_ms):
                raise RequestError("ms must be > 0")
            rates = req.get("rates")
            if not isinstance(rates, dict):
                raise RequestError("missing or bad field: rates")
            clean = {}
            for ch, hz in rates.items():
                if isinstance(hz, bool) or not isinstance(hz, (int, float)):
                    raise RequestError("bad rate for " + str(ch))
                # NaN and negatives drive nothing.
                clean[ch] = hz if hz > 0 else 0.0
            with self.lock:
                sim = self.states.get(state_id)
                if sim is None:
                    raise RequestError("unknown state %d" % state_id)
                return sim.step(clean, bio_ms)
        raise RequestError("unknown op: %s" % (op,))


def number(req, key, kind):
    v = req.get(key)
    if isinstance(v, bool) or not isinstance(v, (int, float)):
        raise RequestError("missing or bad field: " + key)
    if kind is int and v != int(v):
        raise RequestError("field must be an integer: " + key)
    return kind(v)


class Handler(socketserver.StreamRequestHandler):
    # Each request waits for its answer, so small writes go out at once.
    disable_nagle_algorithm = True

    def handle(self):
        for line in self.rfile:
            if not line.strip():
                continue
            try:
                req = json.loads(line)
            except ValueError as e:
                reply = {"error": "bad JSON: %s" % e}
            else:
                try:
                    reply = self.server.answer(req)
                except RequestError as e:
                    reply = {"error": str(e)}
                except Exception as e:  # a failed simulation must not end the connection
                    reply = {"error": "%s: %s" % (type(e).__name__, e)}
            self.wfile.write((json.dumps(reply) + "\n").encode("utf-8"))


def main():
    p = argparse.ArgumentParser(description="Brian2 reference server for the python-ref backend.")
    p.add_argument("--port", type=int, default=47291, help="TCP port on 127.0.0.1 (default 47291)")
    p.add_argument("--fbrain", default=DEFAULT_FBRAIN, help="network file (default: the bundled one)")
    args = p.parse_args()
    net = Fbrain(args.fbrain)
    with ReferenceServer(args.port, net) as server:
        print("python reference server on 127.0.0.1:%d: %s, %d neurons, %d edges"
              % (args.port, os.path.basename(args.fbrain), net.neurons, net.edges), flush=True)
        try:
            server.serve_forever()
        except KeyboardInterrupt:
            pass


if __name__ == "__main__":
    main()
