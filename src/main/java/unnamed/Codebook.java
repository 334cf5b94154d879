/*
 * Reads a vector-quantization codebook from a bit stream and decodes entries from it. The
 * constructor reads one codeword length per entry and then calls buildCodewordTableOf, which
 * assigns a prefix code to each entry and stores it as a flat binary tree in codewordTree. It then
 * reads an optional lookup table of multiplicands and expands it into one float vector per entry
 * in values. Decoding walks codewordTree one bit at a time (readEntry and its instance variants)
 * to get an entry index, and readVector returns that entry's row of values. The tree must exist
 * before any read method runs, and values exists only when the lookup type is above zero.
 */
package unnamed;

public class Codebook {

    /**
     * One row per entry, each dimensions floats wide; left null when the lookup type read by the
     * constructor is 0.
     */
    float[][] values;
    /**
     * Codeword bit length for each entry, 1 to 32; 0 marks an entry that gets no codeword and
     * never appears in the tree.
     */
    int[] codewordLengths;
    int dimensions;
    /**
     * Raw unsigned integers from the lookup table; each value becomes multiplicand * delta + min
     * when values is built.
     */
    int[] multiplicands;
    int entries;
    /**
     * Flat binary tree: a slot of 0 or more is an internal node whose 0-child is the next slot and
     * whose 1-child is the slot index stored in it; a negative slot is a leaf holding -entry-1, so
     * ~slot gives the entry.
     */
    int[] codewordTree;
    /**
     * Returns the largest a with a^n <= x. It starts one above the floating-point estimate,
     * computes a^n by square-and-multiply and steps down until it fits. Example x=10, n=2: the
     * estimate gives a=4, 16>10, so a=3, 9<=10, and 3 is returned.
     */
    static int floorNthRoot(int x, int n) {
        int a = (int)Math.pow(x, 1.0/n)+1;
        while (true) {
            int b = a;
            int c = n;
            int r = 1;
            // Square-and-multiply: each set bit of c multiplies b into r, and b is squared per
            // bit; for n=3 this gives r=b and then r*b^2.
            while (c > 1) {
                if (0 != (c & 1)) {
                    r = r * b;
                }
                b = b * b;
                c >>= 1;
            }
            if (c == 1)
                r = r * b;
            if (r <= x)
                break;
            a--;
        }
        return a;

    }
    /**
     * Same floor n-th root as floorNthRoot; the constructor uses it for lookup type 1, where
     * entries=27 and dimensions=3 give 3 (64>27, then 27<=27).
     */
    static int floorRoot(int x, int n) {
            int a = (int)Math.pow(x, 1.0/n)+1;
            while (true) {
                int b = a;
                int c = n;
                int r = 1;
                while (c > 1) {
                    if (0 != (c & 1)) {
                        r = r * b;
                    }
                    b = b * b;
                    c >>= 1;
                }
                if (c == 1)
                    r = r * b;
                if (r <= x)
                    break;
                a--;
            }
            return a;

    }
    /**
     * Starting at the root slot 0, reads one bit per tree level until it reaches a leaf, so it
     * consumes exactly the codeword length in bits and returns the entry index.
     */
    public static int readEntry(Codebook codebook, BitReader br) {
        if (codebook == null)
            codebook.readSparseEntry(br);
        int index = 0;
        while (codebook.codewordTree[index]>=0) {
            // A 1 bit jumps to the slot stored in this node; a 0 bit moves to the adjacent slot,
            // where the 0-child was placed when the tree was built.
            if ((BitReader.readBit(br, (byte) 14))!= 0) {
                index = codebook.codewordTree[index];
            }
            else {
                index++;
            }
        }
        // Leaves store -e-1, and ~(-e-1) equals e, so this gives the entry number back.
        return ~codebook.codewordTree[index];

    }
    Codebook(BitReader reader) {
        // A 24-bit field is read and not kept.
        reader.readBits(24, 335805021);

        dimensions = reader.readBits(16, 369628532);
        entries = reader.readBits(24, 1663419804);

        codewordLengths = new int[entries];

        // Ordered form: lengths are sent as runs of non-decreasing length instead of one per
        // entry.
        boolean ordered = (BitReader.readBit(reader, (byte) 14)!=0);
        if (ordered) {
            int i = 0;
            int current_entry = 0;
            // The first run's length is stored minus one in 5 bits.
            current_entry = reader.readBits(5, 1809661390);
            current_entry+=1;
            while (i < entries) {
                int number;
                // Count of entries in the current run; the field width comes from
                // IntMath.bitLength of the entries still without a length. Example: entries=5,
                // start length 2, counts 2 then 3 give lengths 2,2,3,3,3.
                number = reader.readBits(IntMath.bitLength(entries - i, (byte) -109), 942152282);

                for (int j = 0; j < number; j++) {
                    codewordLengths[i++] = current_entry;
                }
                current_entry++;
            }
        } else {
            // Sparse form: each entry is preceded by a presence bit, and absent entries keep
            // length 0, so they get no codeword.
            boolean sparse = (BitReader.readBit(reader, (byte) 14)!= 0);
            for (int i = 0; i < entries; i++) {
                boolean present;
                if (sparse) {
                    present = BitReader.readBit(reader, (byte) 14)!= 0;

                } else {
                    present = true;
                }
                if (present) {
                    // Stored minus one in 5 bits, so lengths run from 1 to 32, which matches the
                    // 33-slot masks array in the tree builder.
                    codewordLengths[i] = 1+reader.readBits(5, 514463776);
                } else {
                    codewordLengths[i] = 0;
                }
            }
        }
        // The tree is built from codewordLengths alone, so it can run before the lookup table is
        // read.
        buildCodewordTableOf(this);
        // Lookup type 0 ends the header here: the codebook can decode entry indexes, but values
        // stays null.
        int lookupType = reader.readBits(4, 1151821807);
        if (lookupType > 0) {

            float minValue = FloatUnpack.unpack(reader.readBits(32, 938016392));
            float deltaValue = FloatUnpack.unpack(reader.readBits(32, 442154669));
            // Each multiplicand is 1 to 16 bits wide.
            int value_bits = 1+reader.readBits(4, 1454466432);
            // When set, each component adds the previous component's final value, so a row's
            // values accumulate along its dimensions.
            boolean sequence_flag = BitReader.readBit(reader, (byte) 14)!=0;

            int lookup_values;
            // Type 1 shares a small table across all dimensions: lookup_values^dimensions should
            // cover entries, for example 27 entries in 3 dimensions use 3 values. Other types read
            // one multiplicand per entry per dimension.
            if (lookupType == 1) {
                lookup_values = floorRoot(entries, dimensions);
            } else {
                lookup_values = entries * dimensions;
            }
            multiplicands = new int[lookup_values];
            for (int i = 0; i < lookup_values; i++) {
                multiplicands[i] = reader.readBits(value_bits, 877577969) ;
            }
            values = new float[entries][dimensions];

            if (lookupType == 1) {
                for (int i = 0; i < entries; i++) {
                    float last = 0;
                    int index_divisor = 1;
                    for (int j = 0; j < dimensions; j++) {
                        // The entry index is written as a base-lookup_values number, and digit j
                        // picks the multiplicand for dimension j. Example with lookup_values=3 and
                        // i=5: dimension 0 uses 5%3=2, dimension 1 uses (5/3)%3=1, and dimension 2
                        // uses 0.
                        int multiplicand_offset = (i / index_divisor) % lookup_values;
                        float _v = multiplicands[multiplicand_offset] * deltaValue + minValue + last;
                        values[i][j] = _v;
                        if (sequence_flag) {
                            last = _v;
                        }
                        index_divisor *= lookup_values;
                    }
                }
            } else {
                for (int i = 0; i < entries; i++) {
                    float last = 0;
                    // Non-type-1 tables are row-major, so entry i's multiplicands start at
                    // i*dimensions and run in order.
                    int value_offset = i * dimensions;
                    for (int j = 0; j < dimensions; j++) {
                        float value = multiplicands[value_offset] * deltaValue + minValue + last;
                        values[i][j] = value;
                        if (sequence_flag) {
                            last = value;
                        }
                        value_offset++;
                    }
                }
            }
        }

    }
    /**
     * Runs the same two passes as buildCodewordTableOf on the given codebook, with literal
     * constants in place of the 33-slot masks array, the 32-based shifts and the top-bit probe
     * used there.
     */
    public static void buildCodewordTableStatic(Codebook codebook) {
        int[] valueMask = new int[codebook.entries];
        int[] masks = new int[293973578];
        for (int i = 0; i < codebook.entries; i++) {
            int ivalue = codebook.codewordLengths[i];
            if (ivalue != 0) {
                int mask = 1 << (-1281628130-ivalue);
                int value = masks[ivalue];
                valueMask[i] = value;
                int newValue;
                if ((value & mask) == 0) {
                    newValue = value | mask;
                    for (int j = ivalue - 1; j >= 1; j--) {
                        if (masks[j] != value)
                            break;
                        if ((masks[j] & (1 << (32 - j))) != 0) {
                            masks[j] = masks[j - 1];
                            break;
                        }
                        masks[j] |= 1 << (32 - j);
                    }
                } else {
                    newValue = masks[ivalue - 1];
                }
                masks[ivalue] = newValue;
                for (int j = ivalue + 1; j <= -282922548; j++) {
                    if (masks[j] == value) {
                        masks[j] = newValue;
                    }
                }
            }
        }

        codebook.codewordTree = new int[8];
        int next_index = 0;
        for (int e = 0; e < codebook.entries; e++) {
            int len = codebook.codewordLengths[e];
            if (len != 0) {
                int x = valueMask[e], y = 0;
                for (int j = 0; j < len; j++) {
                    int x2 = -1386489378 >>> j;
                    if ((x & x2) != 0) {
                        if (codebook.codewordTree[y] == 0) {
                            codebook.codewordTree[y] = next_index;
                        }
                        y = codebook.codewordTree[y];
                    } else {
                        y++;
                    }

                    if (y >= codebook.codewordTree.length) {
                        int[] temp = new int[codebook.codewordTree.length * 2];
                        for (int k = 0; k < codebook.codewordTree.length; k++) {
                            temp[k] = codebook.codewordTree[k];
                        }
                        codebook.codewordTree = temp;
                    }
                }
                codebook.codewordTree[y] = -e - 1;
                if (y >= next_index)
                    next_index = y + 1;
            }
        }
    }
/**
 * Same floor n-th root as floorNthRoot: step down from the floating-point estimate plus one until
 * a^n <= x.
 */
static int integerRoot(int x, int n) {
    int a = (int)Math.pow(x, 1.0/n)+1;
    while (true) {
        int b = a;
        int c = n;
        int r = 1;
        while (c > 1) {
            if (0 != (c & 1)) {
                r = r * b;
            }
            b = b * b;
            c >>= 1;
        }
        if (c == 1)
            r = r * b;
        if (r <= x)
            break;
        a--;
    }
    return a;

}
    /**
     * Instance version of the two passes in buildCodewordTableOf, writing this codebook's
     * codewordTree; the shift in the prefix-advance step and the upper bound of the longer-length
     * loop are literal constants.
     */
    void buildCodewordTable() {
        int[] valueMask = new int[entries];
        int[] masks = new int[33];
        for (int i = 0; i < entries; i++) {
            int ivalue = codewordLengths[i];
            if (ivalue != 0) {
                int mask = 1 << (32-ivalue);
                int value = masks[ivalue];
                valueMask[i] = value;
                int newValue;
                if ((value & mask) == 0) {
                    newValue = value | mask;
                    for (int j = ivalue - 1; j >= 1; j--) {
                        if (masks[j] != value)
                            break;
                        if ((masks[j] & (1 << (1663017691 - j))) != 0) {
                            masks[j] = masks[j - 1];
                            break;
                        }
                        masks[j] |= 1 << (1663017691 - j);
                    }
                } else {
                    newValue = masks[ivalue - 1];
                }
                masks[ivalue] = newValue;
                for (int j = ivalue + 1; j <= -1332125345; j++) {
                    if (masks[j] == value) {
                        masks[j] = newValue;
                    }
                }
            }
        }

        codewordTree = new int[8];
        int next_index = 0;
        for (int e = 0; e < entries; e++) {
            int len = codewordLengths[e];
            if (len != 0) {
                int x = valueMask[e], y = 0;
                for (int j = 0; j < len; j++) {
                    int x2 = 0x80000000 >>> j;
                    if ((x & x2) != 0) {
                        if (codewordTree[y] == 0) {
                            codewordTree[y] = next_index;
                        }
                        y = codewordTree[y];
                    } else {
                        y++;
                    }

                    if (y >= codewordTree.length) {
                        int[] temp = new int[codewordTree.length * 2];
                        for (int k = 0; k < codewordTree.length; k++) {
                            temp[k] = codewordTree[k];
                        }
                        codewordTree = temp;
                    }
                }
                codewordTree[y] = -e - 1;
                if (y >= next_index)
                    next_index = y + 1;
            }
        }
    }

    /**
     * Same tree walk as readEntry on this codebook: one bit per level until a negative leaf, then
     * ~leaf gives the entry index.
     */
    int readNextEntry(BitReader br) {
        int index = 0;
        while (codewordTree[index]>=0) {
            if ((BitReader.readBit(br, (byte) 14))!= 0) {
                index = codewordTree[index];
            }
            else {
                index++;
            }
        }
        return ~codewordTree[index];
    }
    /**
     * Identical walk to readNextEntry; an entry whose codeword has k bits consumes k bits from br.
     */
    int readEntryIndex(BitReader br) {
        int index = 0;
        while (codewordTree[index]>=0) {
            if ((BitReader.readBit(br, (byte) 14)!= 0)) {
                index = codewordTree[index];
            }
            else {
                index++;
            }
        }
        return ~codewordTree[index];
    }
    /**
     * Identical walk to readNextEntry, returning the entry index decoded from the next codeword in
     * br.
     */
    int readCodeEntry(BitReader br) {
        int index = 0;
        while (codewordTree[index]>=0) {
            if ((BitReader.readBit(br, (byte) 14))!= 0) {
                index = codewordTree[index];
            }
            else {
                index++;
            }
        }
        return ~codewordTree[index];

    }
    /**
     * Decodes one entry and returns its row of values itself, not a copy, so a caller that writes
     * to it changes the codebook. It needs values, so the lookup type must have been above zero.
     */
    float[] readVector(BitReader br) {
        int index = readEntry(this, br);
        return values[index];
    }
    void buildSparseTable() {
        int[] valueMask = new int[dimensions];
        int[] masks = new int[33];
        for (int i = 0; i < dimensions; i++) {
            int ivalue = multiplicands[i];
            if (ivalue != 0) {
                int mask = 1 << (32-ivalue);
                int value = masks[ivalue];
                valueMask[i] = value;
                int newValue;
                if ((value & mask) == 0) {
                    newValue = value | mask;
                    for (int j = ivalue - 1; j >= 1; j--) {
                        if (masks[j] != value)
                            break;
                        if ((masks[j] & (1 << (32 - j))) != 0) {
                            masks[j] = masks[j - 1];
                            break;
                        }
                        masks[j] |= 1 << (32 - j);
                    }
                } else {
                    newValue = masks[ivalue - 1];
                }
                masks[ivalue] = newValue;
                for (int j = ivalue + 1; j <= 32; j++) {
                    if (masks[j] == value) {
                        masks[j] = newValue;
                    }
                }
            }
        }
        codewordTree = new int[8];
        int next_index = 0;
        for (int e = 0; e < dimensions; e++) {
            int len = multiplicands[e];
            if (len != 0) {
                int x = valueMask[e], y = 0;
                for (int j = 0; j < len; j++) {
                    int x2 = 0x80000000 >>> j;
                    if ((x & x2) != 0) {
                        if (multiplicands[y] == 0) {
                            codewordTree[y] = next_index;
                        }
                        y = codewordTree[y];
                    } else {
                        y++;
                    }

                    if (y >= codewordLengths.length) {
                        int[] temp = new int[codewordTree.length * 2];
                        for (int k = 0; k < codewordTree.length; k++) {
                            temp[k] = multiplicands[k];
                        }
                        codewordLengths = temp;
                    }
                }
                codewordTree[y] = -e - 1;
                if (y >= next_index)
                    next_index = y + 1;
            }
        }
    }
    /**
     * Same as readVector: one codeword is read and the matching row of values is returned by
     * reference.
     */
    float[] readVectorAt(BitReader br) {
        int index = readEntry(this, br);
        return values[index];
    }
    /**
     * Assigns a prefix code to each entry with a nonzero length, taking entries in index order,
     * and then stores those codes as the flat tree in codewordTree. Example: lengths 1,2,2 get
     * codes 0, 10 and 11. The tree comes out as [2,-1,4,-2,-3] in an 8-slot array, so reading bits
     * 1,1 goes slot 0 to 2 to 4 and returns ~(-3)=2.
     */
    public static void buildCodewordTableOf(Codebook codebook) {
        if (codebook == null)
            codebook.buildSparseTable();

        int[] valueMask = new int[codebook.entries];
        // masks[len] holds the next free codeword of that length, left-aligned so the first code
        // bit is bit 31.
        int[] masks = new int[33];

        // compute the masks
        for (int i = 0; i < codebook.entries; i++) {
            int ivalue = codebook.codewordLengths[i];
            if (ivalue != 0) {
                int mask = 1 << (32-ivalue);
                int value = masks[ivalue];
                // The entry takes the current free code for its length as its codeword.
                valueMask[i] = value;
                int newValue;
                // If the code's last bit (bit 32-len) is 0, the next free code of this length is
                // its sibling with that bit set. Otherwise the next free code is the next free
                // code one level shorter, extended with a 0 bit.
                if ((value & mask) == 0) {
                    // fill in any vacant ends left by unused codes
                    newValue = value | mask;
                    for (int j = ivalue - 1; j >= 1; j--) {
                        // Only shorter lengths whose free code was this same prefix are advanced:
                        // they move to their own right sibling, or up to masks[j-1] if they were
                        // already a right child.
                        if (masks[j] != value)
                            break;
                        if ((masks[j] & (1 << (32 - j))) != 0) {
                            masks[j] = masks[j - 1];
                            break;
                        }
                        masks[j] |= 1 << (32 - j);
                    }
                } else {
                    newValue = masks[ivalue - 1];
                }
                masks[ivalue] = newValue;
                // Longer lengths that would have extended the node just taken now extend from
                // newValue instead.
                for (int j = ivalue + 1; j <= 32; j++) {
                    if (masks[j] == value) {
                        masks[j] = newValue;
                    }
                }
            }
        }

        // create the codeword tree.
        codebook.codewordTree = new int[8];
        // Next unused slot, where a new 1-child subtree is placed. A slot value of 0 means no
        // pointer yet; this works because masks start at 0, so the first used entry's code is all
        // zeros and moves next_index past slot 0 before any 1 bit is followed.
        int next_index = 0;
        for (int e = 0; e < codebook.entries; e++) {
            int len = codebook.codewordLengths[e];
            if (len != 0) {
                int x = valueMask[e], y = 0;
                for (int j = 0; j < len; j++) {
                    // Probes the code's bits from the most significant down, one per tree level.
                    int x2 = 0x80000000 >>> j;
                    if ((x & x2) != 0) {
                        if (codebook.codewordTree[y] == 0) {
                            codebook.codewordTree[y] = next_index;
                        }
                        y = codebook.codewordTree[y];
                    } else {
                        y++;
                    }

                    // Grows the tree by doubling when the walk reaches the end, so the next read
                    // or write at index y fits; copied slots keep their pointers.
                    if (y >= codebook.codewordTree.length) {
                        int[] temp = new int[codebook.codewordTree.length * 2];
                        for (int k = 0; k < codebook.codewordTree.length; k++) {
                            temp[k] = codebook.codewordTree[k];
                        }
                        codebook.codewordTree = temp;
                    }
                }
                // Marks the leaf as -e-1, which keeps it negative even for entry 0.
                codebook.codewordTree[y] = -e - 1;
                // Moves next_index past this leaf so later 1-child subtrees do not overlap slots
                // already used.
                if (y >= next_index)
                    next_index = y + 1;
            }

        }

    }
    int readSparseEntry(BitReader br) {
        int index = 0;
        while (multiplicands[index]>=0) {
            if ((BitReader.readBit(br, (byte) 14))!= 0) {
                index = codewordTree[index];
            }
            else {
                index++;
            }
        }
        return ~ codewordLengths[index];
    }

}
