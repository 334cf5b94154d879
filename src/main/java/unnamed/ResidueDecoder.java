/*
 * Decodes residue vectors from a bit stream into a float array. The constructor reads the header:
 * type, the [begin, end) range, partition size, class count, the classbook index, and for each
 * class a cascade that names a codebook for each of 8 passes. Each decode method zeroes target,
 * then on pass 0 reads classbook entries that give every partition a class. Over passes 0 to 7 it
 * adds vectors, decoded from the book the cascade names for that class and pass, into that
 * partition. The five decode methods run identical steps, and all of them depend on the
 * constructor's fields and on a codebooks array indexed the same way as the header.
 */
package unnamed;

public class ResidueDecoder {
    /**
     * begin and end bound the decoded region, and partitionSize is the length of each partition in
     * it. classCount is the base used to unpack class numbers, and classbookIndex selects the
     * codebook whose entries carry those class numbers.
     */
    int residueType, begin, end, partitionSize, classCount, classbookIndex;
    /**
     * Row-major, classCount rows by 8 passes: entry class*8+pass holds a codebook index, or -1
     * when that class has no book in that pass.
     */
    int[] cascadeTable;
    /**
     * Zeroes the first n samples before decoding, so with doNotDecodeFlag set the caller gets
     * silence and no bits are read. Decoded vectors are added, so pass results accumulate in
     * target.
     */
    void decodeResidue(float[] target, int n, boolean doNotDecodeFlag, BitReader reader, Codebook[] codebooks) {
        for (int i = 0; i < n; i++) {
            target[i] = 0f;
        }
        if (doNotDecodeFlag)
            return;


        // Each classbook entry encodes this many partition classes.
        int classwordLength = codebooks[classbookIndex].dimensions;
        // Integer division: a range that is not a multiple of partitionSize leaves its tail
        // undecoded. Example: begin=0, end=100, partitionSize=32 gives 3 partitions, and samples
        // 96 to 99 stay zero.
        int numberOfPartitions = (end - begin) / partitionSize;

        int[] classifications ;
        classifications = new int[numberOfPartitions];

        // Up to 8 cascade passes; classifications is filled only on pass 0 and reused by passes 1
        // to 7, so classwords are read only once.
        for (int i = 0; i < 8; i++) {
            int partitionIndex = 0;
            while (partitionIndex < numberOfPartitions) {
                if (i == 0) {
                    int temporary = Codebook.readEntry(codebooks[classbookIndex], reader);
                    // The entry is unpacked as a base-classCount number, with the most significant
                    // digit going to the first partition. Example: classCount=3, classwordLength=2
                    // and entry 7 give classes 2 and 1.
                    for (int j = classwordLength - 1; j >= 0; j--) {
                        // Digits for partitions past the end are still divided out, so they are
                        // dropped rather than carried into the next classword.
                        if (partitionIndex + j < numberOfPartitions) {
                            classifications[partitionIndex + j] = temporary % classCount;
                        }
                        temporary /= classCount;
                    }
                }
                // Handles the classwordLength partitions that share one classword, so the next
                // pass-0 read lines up with the next group.
                for (int j = 0; j < classwordLength; j++) {
                    int vqclass = classifications[partitionIndex];
                    int vqbook = cascadeTable[vqclass * 8 + i];
                    if (vqbook >= 0) {
                        int offset = begin + partitionIndex * partitionSize;

                        Codebook codebook = codebooks[vqbook];
                        // residue 0
                        if (residueType == 0) {
                            // Type 0 interleaves: the partition splits into step =
                            // partitionSize/dimensions columns, and vector k writes component l at
                            // offset k + l*step. Example: partitionSize 8 and 2 dimensions give
                            // step 4, so the first vector fills positions 0 and 4.
                            int step = partitionSize / codebook.dimensions;
                            for (int k = 0; k < step; k++) {
                                float[] vector = VectorDecoder.decodeVector(codebook, reader);
                                for (int l = 0; l < codebook.dimensions; l++) {
                                    target[offset + k + l * step] += vector[l];
                                }
                            }
                        } else {
                            // other residue types
                            for (int k = 0; k < partitionSize; ) {
                                float[] vector = VectorDecoder.decodeVector(codebook, reader);
                                for (int l = 0; l < codebook.dimensions; l++, k++) {
                                    target[offset + k] += vector[l];
                                }
                            }
                        }
                    }
                    // Advances to the next partition even when this class had no book in this
                    // pass, and stops at the last partition.
                    if (++partitionIndex >= numberOfPartitions)
                        break;
                }
            }
        }
    }
    /**
     * Same steps as decodeResidue. target must hold at least n samples and every index up to begin
     * + numberOfPartitions*partitionSize, or the writes throw.
     */
    void decodeResidueSecond(float[] target, int n, boolean doNotDecodeFlag, BitReader reader, Codebook[] codebooks) {
        for (int i = 0; i < n; i++) {
            target[i] = 0f;
        }
        if (doNotDecodeFlag)
            return;


        int classwordLength = codebooks[classbookIndex].dimensions;
        int numberOfPartitions = (end - begin) / partitionSize;

        int[] classifications ;
        classifications = new int[numberOfPartitions];

        for (int i = 0; i < 8; i++) {
            int partitionIndex = 0;
            while (partitionIndex < numberOfPartitions) {
                if (i == 0) {
                    int temporary = Codebook.readEntry(codebooks[classbookIndex], reader);
                    for (int j = classwordLength - 1; j >= 0; j--) {
                        if (partitionIndex + j < numberOfPartitions) {
                            classifications[partitionIndex + j] = temporary % classCount;
                        }
                        temporary /= classCount;
                    }
                }
                for (int j = 0; j < classwordLength; j++) {
                    int vqclass = classifications[partitionIndex];
                    int vqbook = cascadeTable[vqclass * 8 + i];
                    if (vqbook >= 0) {
                        int offset = begin + partitionIndex * partitionSize;

                        Codebook codebook = codebooks[vqbook];
                        // residue 0
                        if (residueType == 0) {
                            int step = partitionSize / codebook.dimensions;
                            for (int k = 0; k < step; k++) {
                                float[] vector = VectorDecoder.decodeVector(codebook, reader);
                                for (int l = 0; l < codebook.dimensions; l++) {
                                    target[offset + k + l * step] += vector[l];
                                }
                            }
                        } else {
                            // other residue types
                            for (int k = 0; k < partitionSize; ) {
                                float[] vector = VectorDecoder.decodeVector(codebook, reader);
                                for (int l = 0; l < codebook.dimensions; l++, k++) {
                                    target[offset + k] += vector[l];
                                }
                            }
                        }
                    }
                    if (++partitionIndex >= numberOfPartitions)
                        break;
                }
            }
        }
    }
    /**
     * Same steps as decodeResidue. Each pass reads bits only for partitions whose class has a book
     * in cascadeTable for that pass, so the bit layout depends on the cascades read by the
     * constructor.
     */
    void decodeResidueThird(float[] target, int n, boolean doNotDecodeFlag, BitReader reader, Codebook[] codebooks) {
        for (int i = 0; i < n; i++) {
            target[i] = 0f;
        }
        if (doNotDecodeFlag)
            return;


        int classwordLength = codebooks[classbookIndex].dimensions;
        int numberOfPartitions = (end - begin) / partitionSize;

        int[] classifications ;
        classifications = new int[numberOfPartitions];

        for (int i = 0; i < 8; i++) {
            int partitionIndex = 0;
            while (partitionIndex < numberOfPartitions) {
                if (i == 0) {
                    int temporary = Codebook.readEntry(codebooks[classbookIndex], reader);
                    for (int j = classwordLength - 1; j >= 0; j--) {
                        if (partitionIndex + j < numberOfPartitions) {
                            classifications[partitionIndex + j] = temporary % classCount;
                        }
                        temporary /= classCount;
                    }
                }
                for (int j = 0; j < classwordLength; j++) {
                    int vqclass = classifications[partitionIndex];
                    int vqbook = cascadeTable[vqclass * 8 + i];
                    if (vqbook >= 0) {
                        int offset = begin + partitionIndex * partitionSize;

                        Codebook codebook = codebooks[vqbook];
                        // residue 0
                        if (residueType == 0) {
                            int step = partitionSize / codebook.dimensions;
                            for (int k = 0; k < step; k++) {
                                float[] vector = VectorDecoder.decodeVector(codebook, reader);
                                for (int l = 0; l < codebook.dimensions; l++) {
                                    target[offset + k + l * step] += vector[l];
                                }
                            }
                        } else {
                            // other residue types
                            for (int k = 0; k < partitionSize; ) {
                                float[] vector = VectorDecoder.decodeVector(codebook, reader);
                                for (int l = 0; l < codebook.dimensions; l++, k++) {
                                    target[offset + k] += vector[l];
                                }
                            }
                        }
                    }
                    if (++partitionIndex >= numberOfPartitions)
                        break;
                }
            }
        }
    }

    /**
     * Same steps as decodeResidue. codebooks must contain classbookIndex and every non-negative
     * index in cascadeTable.
     */
    void decodeResidueFourth(float[] target, int n, boolean doNotDecodeFlag, BitReader reader, Codebook[] codebooks) {
        for (int i = 0; i < n; i++) {
            target[i] = 0f;
        }
        if (doNotDecodeFlag)
            return;


        int classwordLength = codebooks[classbookIndex].dimensions;
        int numberOfPartitions = (end - begin) / partitionSize;

        int[] classifications ;
        classifications = new int[numberOfPartitions];

        for (int i = 0; i < 8; i++) {
            int partitionIndex = 0;
            while (partitionIndex < numberOfPartitions) {
                if (i == 0) {
                    int temporary = Codebook.readEntry(codebooks[classbookIndex], reader);
                    for (int j = classwordLength - 1; j >= 0; j--) {
                        if (partitionIndex + j < numberOfPartitions) {
                            classifications[partitionIndex + j] = temporary % classCount;
                        }
                        temporary /= classCount;
                    }
                }
                for (int j = 0; j < classwordLength; j++) {
                    int vqclass = classifications[partitionIndex];
                    int vqbook = cascadeTable[vqclass * 8 + i];
                    if (vqbook >= 0) {
                        int offset = begin + partitionIndex * partitionSize;

                        Codebook codebook = codebooks[vqbook];
                        // residue 0
                        if (residueType == 0) {
                            int step = partitionSize / codebook.dimensions;
                            for (int k = 0; k < step; k++) {
                                float[] vector = VectorDecoder.decodeVector(codebook, reader);
                                for (int l = 0; l < codebook.dimensions; l++) {
                                    target[offset + k + l * step] += vector[l];
                                }
                            }
                        } else {
                            // other residue types
                            for (int k = 0; k < partitionSize; ) {
                                float[] vector = VectorDecoder.decodeVector(codebook, reader);
                                for (int l = 0; l < codebook.dimensions; l++, k++) {
                                    target[offset + k] += vector[l];
                                }
                            }
                        }
                    }
                    if (++partitionIndex >= numberOfPartitions)
                        break;
                }
            }
        }
    }


    /**
     * Reads the header fields in stream order; the order matters because each field starts where
     * the previous one ended.
     */
    ResidueDecoder(BitReader reader) {
        residueType = reader.readBits(16, 1680892546);

        begin = reader.readBits(24, 1230964989);
        end = reader.readBits(24, 2039071988);
        // partitionSize and classCount are stored minus one, so neither can be zero, which keeps
        // the partition division and the class modulo defined.
        partitionSize = 1+reader.readBits(24, 716879630);
        classCount = 1+reader.readBits(6, 770843446);
        classbookIndex = reader.readBits(8, 579922255);

        // read cascades
        int[] cascade1;
        cascade1 = new int[classCount];
        for (int i = 0; i < classCount; i++) {
            // Each class's 8-bit cascade mask comes from 3 low bits plus, when the flag bit is
            // set, 5 high bits; bit p set means pass p has a book.
            int high_bits = 0;
            int low_bits = reader.readBits(3, 709352368);

            boolean bitflag = (BitReader.readBit(reader, (byte) 14)!= 0);
            if (bitflag) {
                high_bits = reader.readBits(5, 1054873962);
            }
            cascade1[i] = high_bits << 3 | low_bits;
        }


        cascadeTable = new int[classCount * 8];

        // read the book of each class and pass, -1 where the cascade bit is not set
        for (int i = 0; i < classCount * 8; i++) {
            // i>>3 is the class and i&7 the pass. A book index is read only for set cascade bits,
            // in class-then-pass order. Example: a mask of 0b101 reads books for passes 0 and 2
            // and leaves -1 for the rest.
            cascadeTable[i] = (cascade1[i >> 3] & (1 << (i & 7))) != 0 ? reader.readBits(8, 1933027703) : -1;
        }
    }
    /**
     * Same steps as decodeResidue. Classifications are allocated per call, so no partition state
     * carries over between calls; only the constructor's fields are shared.
     */
    void decodeResidueFifth(float[] target, int n, boolean doNotDecodeFlag, BitReader reader, Codebook[] codebooks) {
        for (int i = 0; i < n; i++) {
            target[i] = 0f;
        }
        if (doNotDecodeFlag)
            return;


        int classwordLength = codebooks[classbookIndex].dimensions;
        int numberOfPartitions = (end - begin) / partitionSize;

        int[] classifications ;
        classifications = new int[numberOfPartitions];

        for (int i = 0; i < 8; i++) {
            int partitionIndex = 0;
            while (partitionIndex < numberOfPartitions) {
                if (i == 0) {
                    int temporary = Codebook.readEntry(codebooks[classbookIndex], reader);
                    for (int j = classwordLength - 1; j >= 0; j--) {
                        if (partitionIndex + j < numberOfPartitions) {
                            classifications[partitionIndex + j] = temporary % classCount;
                        }
                        temporary /= classCount;
                    }
                }
                for (int j = 0; j < classwordLength; j++) {
                    int vqclass = classifications[partitionIndex];
                    int vqbook = cascadeTable[vqclass * 8 + i];
                    if (vqbook >= 0) {
                        int offset = begin + partitionIndex * partitionSize;

                        Codebook codebook = codebooks[vqbook];
                        // residue 0
                        if (residueType == 0) {
                            int step = partitionSize / codebook.dimensions;
                            for (int k = 0; k < step; k++) {
                                float[] vector = VectorDecoder.decodeVector(codebook, reader);
                                for (int l = 0; l < codebook.dimensions; l++) {
                                    target[offset + k + l * step] += vector[l];
                                }
                            }
                        } else {
                            // other residue types
                            for (int k = 0; k < partitionSize; ) {
                                float[] vector = VectorDecoder.decodeVector(codebook, reader);
                                for (int l = 0; l < codebook.dimensions; l++, k++) {
                                    target[offset + k] += vector[l];
                                }
                            }
                        }
                    }
                    if (++partitionIndex >= numberOfPartitions)
                        break;
                }
            }
        }
    }
}
