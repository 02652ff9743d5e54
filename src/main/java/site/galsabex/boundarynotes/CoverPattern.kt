package site.galsabex.boundarynotes

// FNV-1a over the code points, followed by a final bit-mixing step
fun coverHash(seed: String): Int {
    // Int multiplications wrap on overflow; an empty seed still returns a fixed, mixed value.
    var hash = 0x811c9dc5.toInt()
    seed.codePoints().forEach {
        hash = hash xor it
        hash *= 0x01000193
    }
    hash = hash xor (hash ushr 15)
    hash *= 0x85ebca6b.toInt()
    return hash xor (hash ushr 13)
}
