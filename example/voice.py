#!/usr/bin/env python3
"""Writes the example's microphone WAV (16 kHz mono): three voiced "syllables" with falling and
rising pitch, the sound a person saying a short word would make. Usage: example/voice.py OUT.wav"""
import math, random, struct, sys, wave

rate = 16000
random.seed(1)
samples = []
for i in range(2 * rate):
    t = i / rate
    syllable, into = int(t / 0.6), t % 0.6
    env = math.sin(math.pi * into / 0.5) ** 2 if into < 0.5 else 0.0
    f0 = (140, 180, 120, 140)[syllable] * (1 + 0.1 * math.sin(2 * math.pi * 3 * t))
    voiced = sum(math.sin(2 * math.pi * f0 * k * t) / k for k in range(1, 8))
    samples.append(int(32767 * (0.12 * env * voiced + 0.01 * random.uniform(-1, 1))))
with wave.open(sys.argv[1], "wb") as w:
    w.setnchannels(1)
    w.setsampwidth(2)
    w.setframerate(rate)
    w.writeframes(struct.pack("<%dh" % len(samples), *samples))
