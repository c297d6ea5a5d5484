/*
 * Holds fixed lookup data of two kinds. The int arrays list 32-bit ids. The int constants are
 * zero-based positions into such arrays. A reader takes one array and one index constant and reads
 * array[index], so a constant only means something paired with an array. The same id often sits at
 * different positions in different arrays. The class has no methods and no instance state. The
 * arrays are built once when the class initializes, and the constants are compile-time values. It
 * is final with no declared constructor, so it cannot be subclassed but keeps Java's implicit
 * public no-argument constructor.
 */
package app.res;

/** Styleable attribute id arrays and the attribute indices into them. */
public final class ResourceIds {
  /**
   * idsa holds 29 ids, all in the 0x7f04 range and rising in value. What matters when reading is
   * the position, not the value. For example, 0x7f0401b5 is idsa[12] here but idsk[3] and
   * idsV2[0], so an index that is right for one array cannot be reused on another without checking
   * that array's entries.
   */
  public static final int[] idsa = new int[] {
    0x7f04004f, 0x7f040056, 0x7f040057, 0x7f040148, 0x7f040149, 0x7f04014a,
    0x7f04014b, 0x7f04014c, 0x7f04014d, 0x7f040177, 0x7f040192, 0x7f040193,
    0x7f0401b5, 0x7f04024c, 0x7f040255, 0x7f04025b, 0x7f04025c, 0x7f040260,
    0x7f040274, 0x7f040291, 0x7f040310, 0x7f040396, 0x7f0403dd, 0x7f0403f1,
    0x7f0403f2, 0x7f040479, 0x7f04047d, 0x7f04050e, 0x7f04051c
  };

  /**
   * A one-entry array like idsb can only be read at index 0; any index of 1 or more throws
   * ArrayIndexOutOfBoundsException. Its id 0x010100b3 is also index 0 of idsO3, idsS2 and idsI6.
   */
  public static final int[] idsb = new int[] {
    0x010100b3
  };

  /**
   * idsc holds the single id 0x0101013f. That id is also idsW0[0], idsN2[11] and idsoa[4], so
   * reaching it needs a different index depending on which array is read.
   */
  public static final int[] idsc = new int[] {
    0x0101013f
  };

  /**
   * idsd has length zero, so no index, not even 0, can be read from it without
   * ArrayIndexOutOfBoundsException. A for-each loop over it runs zero times.
   */
  public static final int[] idsd = new int[] {

  };

  /**
   * idse shares five of its six ids with idsa, but only the first two line up: 0x7f04004f and
   * 0x7f040056 are index 0 and 1 in both. By contrast, 0x7f04024c is idse[3] but idsa[13], and
   * 0x7f04051c is idse[5] but idsa[28].
   */
  public static final int[] idse = new int[] {
    0x7f04004f, 0x7f040056, 0x7f0400f3, 0x7f04024c, 0x7f04047d, 0x7f04051c
  };

  /**
   * A two-entry array such as idsf accepts only indices 0 and 1.
   */
  public static final int[] idsf = new int[] {
    0x7f0401e0, 0x7f04027b
  };

  /**
   * idsg has one 0x0101 id at index 0 followed by seven 0x7f04 ids at indices 1 to 7. Its first
   * id, 0x010100f2, reappears as idsV7[1] and idsva[1].
   */
  public static final int[] idsg = new int[] {
    0x010100f2, 0x7f04009b, 0x7f04009e, 0x7f040305, 0x7f040306, 0x7f040392,
    0x7f040439, 0x7f040441
  };

  /**
   * idsh and idsP7 hold the same six ids in the same order, but they are two separate array
   * objects. The final modifier fixes only the field reference, so each element can still be
   * assigned, and writing into one array leaves the other unchanged.
   */
  public static final int[] idsh = new int[] {
    0x0101011c, 0x01010194, 0x01010195, 0x01010196, 0x0101030c, 0x0101030d
  };

  /**
   * 0x01010199 moves between arrays: it is idsi[1] but idsj[0] and idsQ7[0].
   */
  public static final int[] idsi = new int[] {
    0x010100d0, 0x01010199
  };

  public static final int[] idsj = new int[] {
    0x01010199, 0x01010449, 0x0101044a, 0x0101044b
  };

  /**
   * idsk puts its three 0x0101 ids first, at indices 0 to 2, so its 0x7f04 ids start at index 3.
   */
  public static final int[] idsk = new int[] {
    0x010100d4, 0x0101048f, 0x01010540, 0x7f0401b5, 0x7f0401e1, 0x7f0402fa,
    0x7f0402fb, 0x7f0402fc, 0x7f04046f
  };

  /**
   * Four entries, so valid indices run 0 to 3.
   */
  public static final int[] idsu = new int[] {
    0x7f040466, 0x7f040467, 0x7f04046b, 0x7f04046c
  };

  public static final int[] idsv = new int[] {
    0x7f0402f5, 0x7f0402f6, 0x7f0402f7
  };

  /**
   * idsz is a second zero-length array. Like idsd, reading any index throws
   * ArrayIndexOutOfBoundsException, while iterating over it does nothing.
   */
  public static final int[] idsz = new int[] {

  };

  /**
   * idsA and idsB each have four entries: one 0x0101 id at index 0 followed by three 0x7f04 ids.
   * idsB's first id, 0x01010142, is idsS7[2], so the same id needs index 0 in one array and 2 in
   * the other.
   */
  public static final int[] idsA = new int[] {
    0x01010119, 0x7f04045a, 0x7f04050b, 0x7f04050c
  };

  public static final int[] idsB = new int[] {
    0x01010142, 0x7f040505, 0x7f040506, 0x7f040507
  };

  /**
   * 0x01010034 opens idsC, idsD, idsb1, idsX6, idsY6, idsoa, idsja and idsN5. Index 0 therefore
   * reads that same id from each of them, even though their later slots differ.
   */
  public static final int[] idsC = new int[] {
    0x01010034, 0x0101016d, 0x0101016e, 0x0101016f, 0x01010170, 0x01010392,
    0x01010393
  };

  /**
   * idsD has 22 entries, with one 0x0101 id ahead of its 0x7f04 run. idsy8 has twelve 0x0101 ids
   * ahead of its own run, so 0x7f0404b0 is idsD[20] but idsy8[14].
   */
  public static final int[] idsD = new int[] {
    0x01010034, 0x7f040047, 0x7f040048, 0x7f040049, 0x7f04004a, 0x7f04004b,
    0x7f04019f, 0x7f0401a0, 0x7f0401a1, 0x7f0401a2, 0x7f0401a4, 0x7f0401a5,
    0x7f0401a6, 0x7f0401a7, 0x7f0401b9, 0x7f040205, 0x7f040229, 0x7f040233,
    0x7f0402ae, 0x7f0402fe, 0x7f0404b0, 0x7f0404e7
  };

  /**
   * idsE is among the longest arrays. It has two 0x0101 ids at indices 0 and 1, then a long rising
   * run of 0x7f04 ids. Large index values such as 64 or 73 fit arrays of this size but would throw
   * on the short ones.
   */
  public static final int[] idsE = new int[] {
    0x01010057, 0x010100ae, 0x7f040002, 0x7f040003, 0x7f040004,
    0x7f040005, 0x7f040006, 0x7f040007, 0x7f040008, 0x7f040009,
    0x7f04000a, 0x7f04000b, 0x7f04000c, 0x7f04000d, 0x7f04000e,
    0x7f040010, 0x7f040011, 0x7f040012, 0x7f040013, 0x7f040014,
    0x7f040015, 0x7f040016, 0x7f040017, 0x7f040018, 0x7f040019,
    0x7f04001a, 0x7f04001b, 0x7f04001c, 0x7f04001d, 0x7f04001e,
    0x7f04001f, 0x7f040020, 0x7f040021, 0x7f040022, 0x7f040028,
    0x7f04002c, 0x7f04002d, 0x7f04002e, 0x7f04002f, 0x7f040045,
    0x7f040080, 0x7f040093, 0x7f040094, 0x7f040095, 0x7f040096,
    0x7f040097, 0x7f0400a0, 0x7f0400a1, 0x7f0400bd, 0x7f0400c8,
    0x7f040100, 0x7f040101, 0x7f040102, 0x7f040104, 0x7f040105,
    0x7f040106, 0x7f040107, 0x7f040120, 0x7f040122, 0x7f040138,
    0x7f040157, 0x7f040189, 0x7f04018e, 0x7f04018f, 0x7f040195,
    0x7f04019a, 0x7f0401ac, 0x7f0401ad, 0x7f0401b1, 0x7f0401b2,
    0x7f0401b4, 0x7f04025b, 0x7f04026e, 0x7f040301, 0x7f040302,
    0x7f040303, 0x7f040304, 0x7f040307, 0x7f040308, 0x7f040309,
    0x7f04030a, 0x7f04030b, 0x7f04030c, 0x7f04030d, 0x7f04030e,
    0x7f04030f, 0x7f0403b8, 0x7f0403b9, 0x7f0403ba, 0x7f0403dc,
    0x7f0403de, 0x7f0403f9, 0x7f0403fb, 0x7f0403fc, 0x7f0403fd,
    0x7f040416, 0x7f04041b, 0x7f04041d, 0x7f04041e, 0x7f04044d,
    0x7f04044e, 0x7f04048b, 0x7f0404c7, 0x7f0404c9, 0x7f0404ca,
    0x7f0404cb, 0x7f0404cd, 0x7f0404ce, 0x7f0404cf, 0x7f0404d0,
    0x7f0404db, 0x7f0404dc, 0x7f04051f, 0x7f040520, 0x7f040522,
    0x7f040523, 0x7f04054b, 0x7f04055a, 0x7f04055b, 0x7f04055c,
    0x7f04055d, 0x7f04055e, 0x7f04055f, 0x7f040560, 0x7f040561,
    0x7f040562, 0x7f040563
  };

  /**
   * 27 ids, all in the 0x7f04 range, so valid indices run 0 to 26.
   */
  public static final int[] idsF = new int[] {
    0x7f040043, 0x7f040050, 0x7f04005a, 0x7f04005b, 0x7f04005c,
    0x7f04005d, 0x7f04005e, 0x7f040060, 0x7f040061, 0x7f040062,
    0x7f040063, 0x7f040064, 0x7f040065, 0x7f040066, 0x7f040067,
    0x7f040068, 0x7f040069, 0x7f04006a, 0x7f04025d, 0x7f04025e,
    0x7f0402ad, 0x7f04034a, 0x7f04034e, 0x7f04039e, 0x7f0403a0,
    0x7f040549, 0x7f04054a
  };

  /**
   * Ten entries: one 0x0101 id at index 0 and nine 0x7f04 ids at indices 1 to 9.
   */
  public static final int[] idsh0 = new int[] {
    0x01010139, 0x7f040252, 0x7f040275, 0x7f04027a, 0x7f040359,
    0x7f040430, 0x7f040432, 0x7f04052b, 0x7f04052e, 0x7f040535
  };

  /**
   * idsr0 has 17 entries. The shared id 0x7f0401b5 appears here at index 2, unlike its position in
   * idsa, idsk or idsV2.
   */
  public static final int[] idsr0 = new int[] {
    0x7f04002a, 0x7f040058, 0x7f0401b5, 0x7f0401f3, 0x7f0401f4,
    0x7f0401f5, 0x7f0401f6, 0x7f0401f7, 0x7f0401f8, 0x7f0401f9,
    0x7f040256, 0x7f040354, 0x7f040395, 0x7f0403b0, 0x7f0403b2,
    0x7f0403b3, 0x7f040407
  };

  /**
   * idss0 ends with 0x7f040422 and 0x7f04042a at indices 3 and 4. The same pair appears in idsw0,
   * idsb1, idsa3, idse5, idsj4, idsk7, idsu7, idsC7, idsH6, idsI6 and idsO8, each time at its own
   * position.
   */
  public static final int[] idss0 = new int[] {
    0x01010140, 0x7f04013e, 0x7f04028b, 0x7f040422, 0x7f04042a
  };

  /**
   * idsw0 has 24 entries. Its first five (0x0101011f, 0x01010120, 0x01010440, 0x7f040058,
   * 0x7f040071) match idsu7 slot for slot, so indices 0 to 4 read the same ids from both. After
   * that they part: 0x7f040422 is idsw0[21] but idsu7[6].
   */
  public static final int[] idsw0 = new int[] {
    0x0101011f, 0x01010120, 0x01010440, 0x7f040058, 0x7f040071,
    0x7f040072, 0x7f040073, 0x7f040074, 0x7f040075, 0x7f040077,
    0x7f040078, 0x7f040079, 0x7f04007a, 0x7f04023b, 0x7f040315,
    0x7f040316, 0x7f040317, 0x7f0403b0, 0x7f0403b2, 0x7f0403b3,
    0x7f0403b7, 0x7f040422, 0x7f04042a, 0x7f04042f
  };

  /**
   * A single entry, readable only at index 0.
   */
  public static final int[] idsU0 = new int[] {
    0x7f040033
  };

  public static final int[] idsV0 = new int[] {
    0x7f0403f8, 0x7f04042d
  };

  /**
   * idsW0 has two 0x0101 ids at indices 0 and 1, then eleven 0x7f04 ids. 0x7f04014e is idsW0[8]
   * here but idsk7[0].
   */
  public static final int[] idsW0 = new int[] {
    0x0101013f, 0x01010140, 0x7f0400a4, 0x7f0400a5, 0x7f0400a6,
    0x7f0400a8, 0x7f0400a9, 0x7f0400aa, 0x7f04014e, 0x7f04014f,
    0x7f040151, 0x7f040152, 0x7f040154
  };

  /**
   * idsY0 holds eleven consecutive ids, 0x7f0400ac to 0x7f0400b6, so idsY0[i] equals 0x7f0400ac +
   * i for i from 0 to 10. For example, i = 4 gives 0x7f0400b0.
   */
  public static final int[] idsY0 = new int[] {
    0x7f0400ac, 0x7f0400ad, 0x7f0400ae, 0x7f0400af, 0x7f0400b0,
    0x7f0400b1, 0x7f0400b2, 0x7f0400b3, 0x7f0400b4, 0x7f0400b5,
    0x7f0400b6
  };

  /**
   * Four entries: 0x01010108 at index 0, then three 0x7f04 ids.
   */
  public static final int[] idsa1 = new int[] {
    0x01010108, 0x7f0400ba, 0x7f0400bb, 0x7f0400bc
  };

  /**
   * idsb1 has 42 entries: seven 0x0101 ids at indices 0 to 6, then 35 0x7f04 ids at 7 to 41. For
   * example, index 11 reads 0x7f0400c9 and index 36 reads 0x7f040409.
   */
  public static final int[] idsb1 = new int[] {
    0x01010034, 0x01010095, 0x01010098, 0x010100ab, 0x0101011f, 0x0101014f,
    0x010101e5, 0x7f0400c0, 0x7f0400c1, 0x7f0400c5, 0x7f0400c6, 0x7f0400c9,
    0x7f0400ca, 0x7f0400cb, 0x7f0400cd, 0x7f0400ce, 0x7f0400cf, 0x7f0400d0,
    0x7f0400d1, 0x7f0400d2, 0x7f0400d3, 0x7f0400d8, 0x7f0400d9, 0x7f0400da,
    0x7f0400dc, 0x7f0400ec, 0x7f0400ed, 0x7f0400ee, 0x7f0400ef, 0x7f0400f0,
    0x7f0400f1, 0x7f0400f2, 0x7f0401d2, 0x7f040253, 0x7f040261, 0x7f040266,
    0x7f040409, 0x7f040422, 0x7f04042a, 0x7f040435, 0x7f0404dd, 0x7f0404ec
  };

  /**
   * idsQ1 holds 0x7f04041f and 0x7f040444 at indices 4 and 6, while idsE4 holds the same two ids
   * at indices 2 and 3.
   */
  public static final int[] idsQ1 = new int[] {
    0x7f0400bf, 0x7f0400d4, 0x7f0400d5, 0x7f0400d6, 0x7f04041f,
    0x7f040442, 0x7f040444
  };

  public static final int[] idsY1 = new int[] {
    0x7f040276, 0x7f040278, 0x7f040279
  };

  public static final int[] idsc2 = new int[] {
    0x7f0400e8, 0x7f0400eb
  };

  /**
   * Three entries. 0x7f040334 sits here at index 1 and is the only entry of idsO6.
   */
  public static final int[] idsf2 = new int[] {
    0x7f0400e9, 0x7f040334, 0x7f040420
  };

  /**
   * 24 ids, all in the 0x7f04 range, so valid indices run 0 to 23.
   */
  public static final int[] idsj2 = new int[] {
    0x7f0400f7, 0x7f0400f8, 0x7f0400f9, 0x7f040155, 0x7f0401e3,
    0x7f0401e4, 0x7f0401e5, 0x7f0401e6, 0x7f0401e7, 0x7f0401e8,
    0x7f0401e9, 0x7f0401ea, 0x7f0401f2, 0x7f040235, 0x7f04034d,
    0x7f040410, 0x7f040412, 0x7f040470, 0x7f04050e, 0x7f040510,
    0x7f040511, 0x7f040518, 0x7f04051b, 0x7f04051e
  };

  public static final int[] idsI2 = new int[] {
    0x7f0402b7, 0x7f0402b8
  };

  /**
   * Five entries: three 0x0101 ids at indices 0 to 2, then two 0x7f04 ids at 3 and 4.
   */
  public static final int[] idsL2 = new int[] {
    0x010101a5, 0x0101031f, 0x01010647, 0x7f040034, 0x7f0402a9
  };

  /**
   * idsM2 and idsp5 both begin with 0x01010107 and 0x7f040098, so indices 0 and 1 agree. The next
   * shared id does not line up: 0x7f0400a2 is idsM2[2] but idsp5[5].
   */
  public static final int[] idsM2 = new int[] {
    0x01010107, 0x7f040098, 0x7f0400a2, 0x7f0400a3
  };

  /**
   * idsN2 and idsQ2 match at indices 0 to 12. idsQ2 then inserts 0x010101b5 and 0x010101b6 at
   * indices 13 and 14, so 0x0101031f is idsN2[13] but idsQ2[15]. An index taken from one array is
   * off by two in the other right after that point.
   */
  public static final int[] idsN2 = new int[] {
    0x010100c4, 0x010100d0, 0x010100dc, 0x010100f4, 0x010100f5,
    0x010100f7, 0x010100f8, 0x010100f9, 0x010100fa, 0x0101011f,
    0x01010120, 0x0101013f, 0x01010140, 0x0101031f, 0x01010320,
    0x01010321, 0x01010322, 0x01010323, 0x01010324, 0x01010325,
    0x01010326, 0x01010327, 0x01010328, 0x010103b5, 0x010103b6,
    0x010103fa, 0x01010440, 0x7f040038, 0x7f04003b, 0x7f04006c,
    0x7f04006d, 0x7f04006e, 0x7f0400b8, 0x7f040143, 0x7f040144,
    0x7f04019e, 0x7f040215, 0x7f040216, 0x7f040217, 0x7f040218,
    0x7f040219, 0x7f04021a, 0x7f04021b, 0x7f04021c, 0x7f04021d,
    0x7f04021e, 0x7f04021f, 0x7f040220, 0x7f040221, 0x7f040223,
    0x7f040224, 0x7f040225, 0x7f040226, 0x7f040227, 0x7f040248,
    0x7f0402b9, 0x7f0402ba, 0x7f0402bb, 0x7f0402bc, 0x7f0402bd,
    0x7f0402be, 0x7f0402bf, 0x7f0402c0, 0x7f0402c1, 0x7f0402c2,
    0x7f0402c3, 0x7f0402c4, 0x7f0402c5, 0x7f0402c6, 0x7f0402c7,
    0x7f0402c8, 0x7f0402c9, 0x7f0402ca, 0x7f0402cb, 0x7f0402cc,
    0x7f0402cd, 0x7f0402ce, 0x7f0402cf, 0x7f0402d0, 0x7f0402d1,
    0x7f0402d2, 0x7f0402d3, 0x7f0402d4, 0x7f0402d5, 0x7f0402d6,
    0x7f0402d7, 0x7f0402d8, 0x7f0402d9, 0x7f0402da, 0x7f0402db,
    0x7f0402dc, 0x7f0402dd, 0x7f0402de, 0x7f0402df, 0x7f0402e0,
    0x7f0402e1, 0x7f0402e2, 0x7f0402e3, 0x7f0402e4, 0x7f0402e5,
    0x7f0402e6, 0x7f0402e8, 0x7f0402e9, 0x7f0402ea, 0x7f0402eb,
    0x7f0402ec, 0x7f0402ed, 0x7f0402ee, 0x7f0402ef, 0x7f0402f0,
    0x7f0402f3, 0x7f0402f8, 0x7f04038c, 0x7f04038d, 0x7f0403c0,
    0x7f0403d4, 0x7f0403da, 0x7f0403f3, 0x7f0403f4, 0x7f0403f5,
    0x7f040538, 0x7f04053a, 0x7f04053c, 0x7f040550
  };

  /**
   * idsO2, idsN2, idsQ2 and idsM3 all read 0x010100c4 at index 0, but they differ from index 1 on.
   * idsO2 has 0x010100d5 there, where idsN2 and idsQ2 have 0x010100d0 and idsM3 has 0x010100f4.
   */
  public static final int[] idsO2 = new int[] {
    0x010100c4, 0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8,
    0x010100d9, 0x010100dc, 0x010100f4, 0x010100f5, 0x010100f6,
    0x010100f7, 0x010100f8, 0x010100f9, 0x010100fa, 0x0101011f,
    0x01010120, 0x0101013f, 0x01010140, 0x010103b3, 0x010103b4,
    0x010103b5, 0x010103b6, 0x01010440, 0x0101053b, 0x0101053c,
    0x7f04006c, 0x7f04006d, 0x7f04006e, 0x7f0400b8, 0x7f0400e0,
    0x7f0400e1, 0x7f0400e2, 0x7f0400e3, 0x7f0400e4, 0x7f040140,
    0x7f040143, 0x7f040144, 0x7f040215, 0x7f040216, 0x7f040217,
    0x7f040218, 0x7f040219, 0x7f04021a, 0x7f04021b, 0x7f04021c,
    0x7f04021d, 0x7f04021e, 0x7f04021f, 0x7f040220, 0x7f040221,
    0x7f040223, 0x7f040224, 0x7f040225, 0x7f040226, 0x7f040227,
    0x7f040248, 0x7f0402b1, 0x7f0402b9, 0x7f0402ba, 0x7f0402bb,
    0x7f0402bc, 0x7f0402bd, 0x7f0402be, 0x7f0402bf, 0x7f0402c0,
    0x7f0402c1, 0x7f0402c2, 0x7f0402c3, 0x7f0402c4, 0x7f0402c5,
    0x7f0402c6, 0x7f0402c7, 0x7f0402c8, 0x7f0402c9, 0x7f0402ca,
    0x7f0402cb, 0x7f0402cc, 0x7f0402cd, 0x7f0402ce, 0x7f0402cf,
    0x7f0402d0, 0x7f0402d1, 0x7f0402d2, 0x7f0402d3, 0x7f0402d4,
    0x7f0402d5, 0x7f0402d6, 0x7f0402d7, 0x7f0402d8, 0x7f0402d9,
    0x7f0402da, 0x7f0402db, 0x7f0402dc, 0x7f0402dd, 0x7f0402de,
    0x7f0402df, 0x7f0402e0, 0x7f0402e1, 0x7f0402e2, 0x7f0402e3,
    0x7f0402e4, 0x7f0402e5, 0x7f0402e6, 0x7f0402e8, 0x7f0402e9,
    0x7f0402ea, 0x7f0402eb, 0x7f0402ec, 0x7f0402ed, 0x7f0402ee,
    0x7f0402ef, 0x7f0402f0, 0x7f0402f3, 0x7f0402f4, 0x7f0402f8
  };

  public static final int[] idsP2 = new int[] {
    0x7f040146, 0x7f0403d9
  };

  /**
   * idsQ2 is one of the arrays with well over a hundred entries. Together with idsE, idsN2, idsO2,
   * idsM3 and idsO8, it is long enough for index values above 64.
   */
  public static final int[] idsQ2 = new int[] {
    0x010100c4, 0x010100d0, 0x010100dc, 0x010100f4, 0x010100f5,
    0x010100f7, 0x010100f8, 0x010100f9, 0x010100fa, 0x0101011f,
    0x01010120, 0x0101013f, 0x01010140, 0x010101b5, 0x010101b6,
    0x0101031f, 0x01010320, 0x01010321, 0x01010322, 0x01010323,
    0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328,
    0x010103b5, 0x010103b6, 0x010103fa, 0x01010440, 0x7f040038,
    0x7f04003b, 0x7f04006c, 0x7f04006d, 0x7f04006e, 0x7f0400b8,
    0x7f04013f, 0x7f040143, 0x7f040144, 0x7f040188, 0x7f04019e,
    0x7f040215, 0x7f040216, 0x7f040217, 0x7f040218, 0x7f040219,
    0x7f04021a, 0x7f04021b, 0x7f04021c, 0x7f04021d, 0x7f04021e,
    0x7f04021f, 0x7f040220, 0x7f040221, 0x7f040223, 0x7f040224,
    0x7f040225, 0x7f040226, 0x7f040227, 0x7f040248, 0x7f0402b9,
    0x7f0402ba, 0x7f0402bb, 0x7f0402bc, 0x7f0402bd, 0x7f0402be,
    0x7f0402bf, 0x7f0402c0, 0x7f0402c1, 0x7f0402c2, 0x7f0402c3,
    0x7f0402c4, 0x7f0402c5, 0x7f0402c6, 0x7f0402c7, 0x7f0402c8,
    0x7f0402c9, 0x7f0402ca, 0x7f0402cc, 0x7f0402cd, 0x7f0402ce,
    0x7f0402cf, 0x7f0402d0, 0x7f0402d1, 0x7f0402d2, 0x7f0402d3,
    0x7f0402d4, 0x7f0402d5, 0x7f0402d6, 0x7f0402d7, 0x7f0402d8,
    0x7f0402d9, 0x7f0402da, 0x7f0402db, 0x7f0402dc, 0x7f0402dd,
    0x7f0402de, 0x7f0402df, 0x7f0402e0, 0x7f0402e1, 0x7f0402e3,
    0x7f0402e4, 0x7f0402e5, 0x7f0402e6, 0x7f0402e8, 0x7f0402e9,
    0x7f0402ea, 0x7f0402eb, 0x7f0402ec, 0x7f0402ed, 0x7f0402ee,
    0x7f0402ef, 0x7f0402f0, 0x7f0402f3, 0x7f0402f8, 0x7f04038c,
    0x7f04038d, 0x7f0403c0, 0x7f0403d4, 0x7f0403da, 0x7f0403f5,
    0x7f040464, 0x7f04053a, 0x7f04053c
  };

  public static final int[] idsR2 = new int[] {
    0x7f0402a8, 0x7f04046e
  };

  /**
   * Seven entries: 0x010100b3 at index 0, then six 0x7f04 ids.
   */
  public static final int[] idsS2 = new int[] {
    0x010100b3, 0x7f0402b4, 0x7f0402b5, 0x7f0402b6, 0x7f0402e7,
    0x7f0402f1, 0x7f0402f2
  };

  /**
   * Eleven 0x7f04 ids, so valid indices run 0 to 10.
   */
  public static final int[] idsT2 = new int[] {
    0x7f040042, 0x7f040171, 0x7f040172, 0x7f040173, 0x7f040174,
    0x7f040175, 0x7f040176, 0x7f040178, 0x7f040179, 0x7f04017a,
    0x7f040356
  };

  public static final int[] idsU2 = new int[] {
    0x7f040040, 0x7f040041, 0x7f04006b, 0x7f0400ff, 0x7f0401a3,
    0x7f04023a, 0x7f04044c, 0x7f0404f2
  };

  /**
   * idsV2 holds only 0x7f0401b5, so here that id is reached with index 0.
   */
  public static final int[] idsV2 = new int[] {
    0x7f0401b5
  };

  /**
   * In idsW2, 0x7f0401b5 is at index 1, one of the several positions this id takes across the
   * arrays.
   */
  public static final int[] idsW2 = new int[] {
    0x7f0400f6, 0x7f0401b5, 0x7f0401eb, 0x7f0401ec, 0x7f040253,
    0x7f040435, 0x7f04043a
  };

  /**
   * 0x7f04006f is index 0 of both idsX2 and idsq3. idsq3 is idsX2 without its second entry, so
   * only index 0 is common to both.
   */
  public static final int[] idsX2 = new int[] {
    0x7f04006f, 0x7f040070
  };

  /**
   * idsa3 has 17 entries. It opens with 0x0101000e, followed by 0x7f040058 and 0x7f040059 at
   * indices 1 and 2.
   */
  public static final int[] idsa3 = new int[] {
    0x0101000e, 0x7f040058, 0x7f040059, 0x7f04007f, 0x7f0401b5,
    0x7f0401d2, 0x7f0401fa, 0x7f0401fb, 0x7f040253, 0x7f04025f,
    0x7f04034c, 0x7f0403ef, 0x7f040409, 0x7f040422, 0x7f04042a,
    0x7f040435, 0x7f040544
  };

  public static final int[] idsq3 = new int[] {
    0x7f04006f
  };

  public static final int[] idss3 = new int[] {
    0x7f04029c, 0x7f0402ff
  };

  /**
   * idsv3 holds eight consecutive ids, 0x7f04022a to 0x7f040231, so idsv3[i] equals 0x7f04022a + i
   * for i from 0 to 7.
   */
  public static final int[] idsv3 = new int[] {
    0x7f04022a, 0x7f04022b, 0x7f04022c, 0x7f04022d, 0x7f04022e,
    0x7f04022f, 0x7f040230, 0x7f040231
  };

  /**
   * Ten entries: five 0x0101 ids at indices 0 to 4, then five 0x7f04 ids at 5 to 9.
   */
  public static final int[] idsw3 = new int[] {
    0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570,
    0x7f040228, 0x7f040232, 0x7f040233, 0x7f040234, 0x7f040541
  };

  public static final int[] idsx3 = new int[] {
    0x01010109, 0x01010200, 0x7f040237
  };

  /**
   * idsC3 is idsB3 without its middle entry, so 0x010100d1 is idsB3[2] but idsC3[1].
   */
  public static final int[] idsB3 = new int[] {
    0x01010003, 0x010100d0, 0x010100d1
  };

  public static final int[] idsC3 = new int[] {
    0x01010003, 0x010100d1
  };

  /**
   * idsD3 has twelve entries, all in the 0x0101 range.
   */
  public static final int[] idsD3 = new int[] {
    0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3,
    0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511,
    0x01010512, 0x01010513
  };

  public static final int[] idsE3 = new int[] {
    0x010101a5, 0x01010514
  };

  /**
   * Fourteen 0x7f04 ids, so valid indices run 0 to 13.
   */
  public static final int[] idsF3 = new int[] {
    0x7f040036, 0x7f04007b, 0x7f040092, 0x7f040156, 0x7f04016b,
    0x7f04026f, 0x7f040270, 0x7f040271, 0x7f040272, 0x7f0403ae,
    0x7f04040b, 0x7f04040c, 0x7f04040d, 0x7f040552
  };

  /**
   * 0x7f040315 opens idsG3 at index 0 but sits at idsw0[14]. The run 0x7f040315 to 0x7f040317
   * therefore needs different indices in the two arrays.
   */
  public static final int[] idsG3 = new int[] {
    0x7f040315, 0x7f040316, 0x7f040317, 0x7f0403b0, 0x7f0403b2,
    0x7f0403b3, 0x7f0403b5, 0x7f0403b7
  };

  /**
   * idspa drops idsH3's first id, 0x0101031f, and keeps the next eleven in the same order. For
   * those eleven, the idspa index is the idsH3 index minus one; for example, 0x01010320 is
   * idsH3[1] and idspa[0]. The shift does not carry past them: 0x7f040538 is idsH3[16] but
   * idspa[11].
   */
  public static final int[] idsH3 = new int[] {
    0x0101031f, 0x01010320, 0x01010321, 0x01010322, 0x01010323,
    0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328,
    0x010103fa, 0x01010440, 0x7f040170, 0x7f040239, 0x7f04038c,
    0x7f04038e, 0x7f040538, 0x7f04053a, 0x7f04053c
  };

  /**
   * idsI3 lacks 0x01010320 and 0x01010321, so 0x01010322 is idsH3[3] but idsI3[1].
   */
  public static final int[] idsI3 = new int[] {
    0x0101031f, 0x01010322, 0x01010323, 0x01010324, 0x01010325,
    0x01010326, 0x01010327, 0x01010328, 0x010103fa, 0x01010440,
    0x7f040170, 0x7f040239, 0x7f04038c, 0x7f04038e, 0x7f04053a,
    0x7f04053c, 0x7f040554, 0x7f040555, 0x7f040556, 0x7f040557, 0x7f040558
  };

  /**
   * Twelve 0x7f04 ids; 0x7f040170 is at index 0 here but at index 10 in idsI3 and idsK3.
   */
  public static final int[] idsJ3 = new int[] {
    0x7f040170, 0x7f04019e, 0x7f040239, 0x7f0402a6, 0x7f04038e,
    0x7f0403c0, 0x7f0403ce, 0x7f0403cf, 0x7f0403d0, 0x7f0403d1,
    0x7f040445, 0x7f04053a
  };

  /**
   * idsK3 matches idsI3 at indices 0 to 15. Then idsK3 places 0x7f040553 at index 16, which moves
   * the rest up one: 0x7f040554 is idsI3[16] but idsK3[17].
   */
  public static final int[] idsK3 = new int[] {
    0x0101031f, 0x01010322, 0x01010323, 0x01010324, 0x01010325,
    0x01010326, 0x01010327, 0x01010328, 0x010103fa, 0x01010440,
    0x7f040170, 0x7f040239, 0x7f04038c, 0x7f04038e, 0x7f04053a,
    0x7f04053c, 0x7f040553, 0x7f040554, 0x7f040555, 0x7f040556, 0x7f040557
  };

  /**
   * Thirteen 0x7f04 ids, so valid indices run 0 to 12.
   */
  public static final int[] idsL3 = new int[] {
    0x7f040239, 0x7f04038e, 0x7f04038f, 0x7f040390, 0x7f0403a1,
    0x7f0403a3, 0x7f0403a4, 0x7f04053e, 0x7f04053f, 0x7f040540,
    0x7f04054d, 0x7f04054e, 0x7f04054f
  };

  /**
   * idsM3 has 81 entries: nine 0x0101 ids first, then a long 0x7f04 run that largely repeats the
   * 0x7f0402b9 to 0x7f0402f8 block of idsN2, idsO2 and idsQ2, at different offsets.
   */
  public static final int[] idsM3 = new int[] {
    0x010100c4, 0x010100f4, 0x010100f5, 0x010100f7, 0x010100f8,
    0x010100f9, 0x010100fa, 0x010103b5, 0x010103b6, 0x7f04006c,
    0x7f04006d, 0x7f04006e, 0x7f0400b8, 0x7f040143, 0x7f040144,
    0x7f040248, 0x7f0402b9, 0x7f0402ba, 0x7f0402bb, 0x7f0402bc,
    0x7f0402bd, 0x7f0402be, 0x7f0402bf, 0x7f0402c0, 0x7f0402c1,
    0x7f0402c2, 0x7f0402c3, 0x7f0402c4, 0x7f0402c5, 0x7f0402c6,
    0x7f0402c7, 0x7f0402c8, 0x7f0402c9, 0x7f0402ca, 0x7f0402cb,
    0x7f0402cc, 0x7f0402cd, 0x7f0402ce, 0x7f0402cf, 0x7f0402d0,
    0x7f0402d1, 0x7f0402d2, 0x7f0402d3, 0x7f0402d4, 0x7f0402d5,
    0x7f0402d6, 0x7f0402d7, 0x7f0402d8, 0x7f0402d9, 0x7f0402da,
    0x7f0402dc, 0x7f0402dd, 0x7f0402de, 0x7f0402df, 0x7f0402e0,
    0x7f0402e1, 0x7f0402e2, 0x7f0402e3, 0x7f0402e4, 0x7f0402e5,
    0x7f0402e6, 0x7f0402e8, 0x7f0402e9, 0x7f0402ea, 0x7f0402eb,
    0x7f0402ec, 0x7f0402ed, 0x7f0402ee, 0x7f0402ef, 0x7f0402f0,
    0x7f0402f3, 0x7f0402f8, 0x7f04034b, 0x7f040350, 0x7f040358,
    0x7f04035d
  };

  /**
   * In idsN3, 0x010100c4 is at index 1 because 0x010100af comes before it. In idsN2, idsO2, idsQ2,
   * idsM3, idsS6 and idsua, the same id is at index 0.
   */
  public static final int[] idsN3 = new int[] {
    0x010100af, 0x010100c4, 0x01010126, 0x01010127, 0x01010128,
    0x7f040193, 0x7f040198, 0x7f040352, 0x7f040433
  };

  /**
   * Four entries, all in the 0x0101 range, starting with 0x010100b3.
   */
  public static final int[] idsO3 = new int[] {
    0x010100b3, 0x010100f4, 0x010100f5, 0x01010181
  };

  public static final int[] idsP3 = new int[] {
    0x7f040273, 0x7f040277, 0x7f040534
  };

  /**
   * Two entries, both in the 0x0101 range.
   */
  public static final int[] idsT3 = new int[] {
    0x010102ac, 0x010102ad
  };

  /**
   * Five 0x7f04 ids: four consecutive ids from 0x7f040051 to 0x7f040054, then 0x7f040058 at index
   * 4.
   */
  public static final int[] idsU3 = new int[] {
    0x7f040051, 0x7f040052, 0x7f040053, 0x7f040054, 0x7f040058
  };

  /**
   * idsa4 holds six consecutive ids, so idsa4[i] equals 0x7f040318 + i for i from 0 to 5.
   */
  public static final int[] idsa4 = new int[] {
    0x7f040318, 0x7f040319, 0x7f04031a, 0x7f04031b, 0x7f04031c, 0x7f04031d
  };

  /**
   * Seven entries: two 0x0101 ids at indices 0 and 1, then five 0x7f04 ids.
   */
  public static final int[] idsb4 = new int[] {
    0x01010220, 0x0101048c, 0x7f0401ab, 0x7f04043d, 0x7f04043e,
    0x7f04043f, 0x7f040440
  };

  /**
   * idsj4 has 22 entries. The ids 0x010101b7 to 0x010101ba sit at indices 1 to 4 here but at 0 to
   * 3 in idsT4, so one array's index misses by one in the other.
   */
  public static final int[] idsj4 = new int[] {
    0x010100d4, 0x010101b7, 0x010101b8, 0x010101b9, 0x010101ba,
    0x010101e5, 0x7f040058, 0x7f040059, 0x7f04015f, 0x7f0401b5,
    0x7f040260, 0x7f040262, 0x7f040263, 0x7f040264, 0x7f040267,
    0x7f040268, 0x7f040409, 0x7f040422, 0x7f04042a, 0x7f040471,
    0x7f040472, 0x7f04051d
  };

  /**
   * 0x0101000e is index 0 of idsE4, idsa3, idsb6, idsA7 and idsO8, but index 1 of idsc6.
   */
  public static final int[] idsE4 = new int[] {
    0x0101000e, 0x7f0400be, 0x7f04041f, 0x7f040444
  };

  /**
   * Eleven entries: 0x0101020d at index 0, then ten 0x7f04 ids.
   */
  public static final int[] idsJ4 = new int[] {
    0x0101020d, 0x7f040058, 0x7f04017b, 0x7f04017c, 0x7f04017d,
    0x7f04017e, 0x7f04039c, 0x7f0403fa, 0x7f040568, 0x7f040569,
    0x7f04056a
  };

  public static final int[] idsT4 = new int[] {
    0x010101b7, 0x010101b8, 0x010101b9, 0x010101ba, 0x7f040289,
    0x7f040295, 0x7f040296, 0x7f04029d, 0x7f04029e, 0x7f0402a3
  };

  /**
   * Thirteen entries: 0x010101e5 at index 0, then twelve 0x7f04 ids.
   */
  public static final int[] idse5 = new int[] {
    0x010101e5, 0x7f0400a7, 0x7f0400c0, 0x7f0400c2, 0x7f0400c3,
    0x7f0400c4, 0x7f0400c5, 0x7f040409, 0x7f040422, 0x7f04042a,
    0x7f040468, 0x7f040471, 0x7f040472
  };

  /**
   * idsp5 has eleven entries and contains both ids of idsC5, at indices 5 and 10. It also holds
   * idsT7's single id at index 10, so reading any of these arrays at the same index gives
   * different ids.
   */
  public static final int[] idsp5 = new int[] {
    0x01010107, 0x7f040098, 0x7f04009a, 0x7f04009c, 0x7f04009d,
    0x7f0400a2, 0x7f0400b7, 0x7f0400c7, 0x7f0401d5, 0x7f0401dd,
    0x7f040546
  };

  public static final int[] idsA5 = new int[] {
    0x7f040469, 0x7f04046a
  };

  /**
   * Five 0x7f04 ids, so valid indices run 0 to 4.
   */
  public static final int[] idsB5 = new int[] {
    0x7f040194, 0x7f040196, 0x7f040197, 0x7f040199, 0x7f0402af
  };

  public static final int[] idsC5 = new int[] {
    0x7f0400a2, 0x7f040546
  };

  /**
   * idsF5 holds only 0x7f040422 and 0x7f04042a, at indices 0 and 1. The same pair is at indices 3
   * and 4 in idss0 and at 7 and 8 in idsk7.
   */
  public static final int[] idsF5 = new int[] {
    0x7f040422, 0x7f04042a
  };

  public static final int[] idsI5 = new int[] {
    0x7f0404f6, 0x7f0404f7, 0x7f0404f8, 0x7f0404f9, 0x7f04052f,
    0x7f040530, 0x7f040531
  };

  /**
   * idsJ5 and idsN5 differ only at index 0. Indices 1 and 2 read 0x0101057f and 0x7f0402fe from
   * both arrays.
   */
  public static final int[] idsJ5 = new int[] {
    0x010104b6, 0x0101057f, 0x7f0402fe
  };

  public static final int[] idsN5 = new int[] {
    0x01010034, 0x0101057f, 0x7f0402fe
  };

  public static final int[] idsR5 = new int[] {
    0x7f040058, 0x7f0400ea, 0x7f0402a7
  };

  /**
   * Five 0x7f04 ids, so valid indices run 0 to 4.
   */
  public static final int[] idsV5 = new int[] {
    0x7f040311, 0x7f040313, 0x7f040395, 0x7f04047a, 0x7f04050f
  };

  /**
   * idsb6 holds six 0x0101 ids. Most of them recur in idsc6 at shifted places: 0x010100d0 is
   * idsb6[1] but idsc6[2].
   */
  public static final int[] idsb6 = new int[] {
    0x0101000e, 0x010100d0, 0x01010194, 0x010101de, 0x010101df,
    0x010101e0
  };

  /**
   * idsc6 has 23 entries: thirteen 0x0101 ids at indices 0 to 12, then ten 0x7f04 ids at 13 to 22.
   */
  public static final int[] idsc6 = new int[] {
    0x01010002, 0x0101000e, 0x010100d0, 0x01010106, 0x01010194,
    0x010101de, 0x010101df, 0x010101e1, 0x010101e2, 0x010101e3,
    0x010101e4, 0x010101e5, 0x0101026f, 0x7f04000f, 0x7f040023,
    0x7f040025, 0x7f040035, 0x7f040147, 0x7f040267, 0x7f040268,
    0x7f04039f, 0x7f040431, 0x7f040525
  };

  /**
   * Nine entries: seven 0x0101 ids at indices 0 to 6, then two 0x7f04 ids at 7 and 8.
   */
  public static final int[] idsd6 = new int[] {
    0x010100ae, 0x0101012c, 0x0101012d, 0x0101012e, 0x0101012f,
    0x01010130, 0x01010131, 0x7f0403ee, 0x7f040473
  };

  /**
   * idse6 holds six consecutive ids, so idse6[i] equals 0x7f04035e + i for i from 0 to 5.
   */
  public static final int[] idse6 = new int[] {
    0x7f04035e, 0x7f04035f, 0x7f040360, 0x7f040361, 0x7f040362, 0x7f040363
  };

  /**
   * Ten 0x7f04 ids, so valid indices run 0 to 9.
   */
  public static final int[] idsf6 = new int[] {
    0x7f040038, 0x7f04003b, 0x7f04019e, 0x7f04038b, 0x7f04038d,
    0x7f0403c0, 0x7f0403f3, 0x7f0403f4, 0x7f0403f5, 0x7f04053a
  };

  public static final int[] idsg6 = new int[] {
    0x7f0403a2, 0x7f0403a5
  };

  public static final int[] idsh6 = new int[] {
    0x7f04003e, 0x7f04016d, 0x7f0402b1, 0x7f040364, 0x7f04038c,
    0x7f040436
  };

  public static final int[] idsi6 = new int[] {
    0x7f04017f, 0x7f0402b2
  };

  /**
   * Three consecutive ids, 0x7f0404ad to 0x7f0404af, at indices 0 to 2.
   */
  public static final int[] idsj6 = new int[] {
    0x7f0404ad, 0x7f0404ae, 0x7f0404af
  };

  /**
   * Five entries: three 0x0101 ids, then 0x7f040314 and 0x7f040422.
   */
  public static final int[] idsk6 = new int[] {
    0x01010155, 0x01010159, 0x010101a5, 0x7f040314, 0x7f040422
  };

  /**
   * Sixteen 0x7f04 ids, so valid indices run 0 to 15.
   */
  public static final int[] idsq6 = new int[] {
    0x7f040026, 0x7f040058, 0x7f0401b5, 0x7f040287, 0x7f040288,
    0x7f04028d, 0x7f04028e, 0x7f040292, 0x7f040293, 0x7f040294,
    0x7f0402a0, 0x7f0402a1, 0x7f0402a2, 0x7f0402a3, 0x7f0402ac,
    0x7f040353
  };

  public static final int[] idsH6 = new int[] {
    0x7f04024b, 0x7f040290, 0x7f040355, 0x7f0403b0, 0x7f0403b5,
    0x7f0403b7, 0x7f040422, 0x7f04042a
  };

  /**
   * idsI6 has 36 entries: four 0x0101 ids at indices 0 to 3, then 32 0x7f04 ids at 4 to 35. Its
   * highest valid index is 35.
   */
  public static final int[] idsI6 = new int[] {
    0x010100b3, 0x010100d4, 0x010100dd, 0x0101011f, 0x7f040082,
    0x7f040196, 0x7f040197, 0x7f0401a9, 0x7f0401b5, 0x7f04024b,
    0x7f040288, 0x7f04028a, 0x7f04028c, 0x7f04028d, 0x7f04028e,
    0x7f04028f, 0x7f040294, 0x7f040295, 0x7f040296, 0x7f040297,
    0x7f040298, 0x7f040299, 0x7f04029a, 0x7f04029b, 0x7f04029f,
    0x7f0402a1, 0x7f0402a3, 0x7f0402a4, 0x7f040353, 0x7f040422,
    0x7f04042a, 0x7f040474, 0x7f040475, 0x7f040476, 0x7f040477, 0x7f040526
  };

  public static final int[] idsJ6 = new int[] {
    0x7f0400e7, 0x7f0404ac
  };

  /**
   * Nineteen 0x7f04 ids, so valid indices run 0 to 18.
   */
  public static final int[] idsK6 = new int[] {
    0x7f040044, 0x7f04019b, 0x7f04019c, 0x7f04019d, 0x7f0402fd,
    0x7f040347, 0x7f04034f, 0x7f040391, 0x7f04039a, 0x7f0403a7,
    0x7f04040a, 0x7f040455, 0x7f040456, 0x7f040457, 0x7f040458,
    0x7f040459, 0x7f040527, 0x7f040528, 0x7f040529
  };

  public static final int[] idsL6 = new int[] {
    0x01010176, 0x010102c9, 0x7f0403ad
  };

  public static final int[] idsM6 = new int[] {
    0x7f040465
  };

  public static final int[] idsN6 = new int[] {
    0x010100dc, 0x0101031f, 0x7f0402db, 0x7f04038c, 0x7f040550
  };

  public static final int[] idsO6 = new int[] {
    0x7f040334
  };

  public static final int[] idsQ6 = new int[] {
    0x7f04035b, 0x7f040548
  };

  public static final int[] idsR6 = new int[] {
    0x7f0403af, 0x7f0403b6
  };

  /**
   * Twelve entries: three 0x0101 ids at indices 0 to 2, then nine 0x7f04 ids.
   */
  public static final int[] idsS6 = new int[] {
    0x010100c4, 0x010100eb, 0x010100f1, 0x7f0401fc, 0x7f0401fd,
    0x7f0401fe, 0x7f0401ff, 0x7f040200, 0x7f0402b3, 0x7f040408,
    0x7f04044a, 0x7f04045b
  };

  /**
   * idsU6 and idsV6 each hold one id, so each accepts only index 0.
   */
  public static final int[] idsU6 = new int[] {
    0x7f040281
  };

  public static final int[] idsV6 = new int[] {
    0x7f040076
  };

  /**
   * Thirteen entries: three 0x0101 ids at indices 0 to 2, then ten 0x7f04 ids.
   */
  public static final int[] idsX6 = new int[] {
    0x01010034, 0x0101014f, 0x01010150, 0x7f040058, 0x7f040180,
    0x7f040182, 0x7f0401b5, 0x7f040236, 0x7f040254, 0x7f040395,
    0x7f040471, 0x7f040472, 0x7f04050d
  };

  /**
   * idsY6 has 29 entries: seven 0x0101 ids at indices 0 to 6, then 22 0x7f04 ids at 7 to 28.
   */
  public static final int[] idsY6 = new int[] {
    0x01010034, 0x010100da, 0x0101011f, 0x0101014f, 0x01010150,
    0x01010220, 0x01010264, 0x7f040039, 0x7f04003a, 0x7f040046,
    0x7f04004e, 0x7f040058, 0x7f0400ec, 0x7f04013d, 0x7f040181,
    0x7f04023c, 0x7f04024b, 0x7f040254, 0x7f040269, 0x7f0402b0,
    0x7f0403f6, 0x7f0403f7, 0x7f040413, 0x7f040414, 0x7f040415,
    0x7f040478, 0x7f040481, 0x7f040545, 0x7f040551
  };

  /**
   * Ten 0x7f04 ids, so valid indices run 0 to 9.
   */
  public static final int[] idsZ6 = new int[] {
    0x7f04015a, 0x7f04015b, 0x7f04015c, 0x7f04015d, 0x7f04015e,
    0x7f040160, 0x7f040161, 0x7f040162, 0x7f040163, 0x7f040164
  };

  public static final int[] idsk7 = new int[] {
    0x7f04014e, 0x7f04014f, 0x7f040150, 0x7f040151, 0x7f040152,
    0x7f040153, 0x7f040154, 0x7f040422, 0x7f04042a, 0x7f040471,
    0x7f040472
  };

  public static final int[] idsu7 = new int[] {
    0x0101011f, 0x01010120, 0x01010440, 0x7f040058, 0x7f040071,
    0x7f040159, 0x7f040422, 0x7f04042a
  };

  /**
   * idsA7 has 30 entries: five 0x0101 ids at indices 0 to 4, then 25 0x7f04 ids at 5 to 29.
   */
  public static final int[] idsA7 = new int[] {
    0x0101000e, 0x01010024, 0x01010146, 0x010102de, 0x010102df,
    0x7f040249, 0x7f04024a, 0x7f0402aa, 0x7f0402ab, 0x7f04035c,
    0x7f0404f3, 0x7f0404f4, 0x7f0404f5, 0x7f0404fa, 0x7f0404fb,
    0x7f0404fc, 0x7f040500, 0x7f040501, 0x7f040502, 0x7f040503,
    0x7f040504, 0x7f040508, 0x7f040509, 0x7f04050a, 0x7f04052b,
    0x7f04052c, 0x7f04052d, 0x7f040532, 0x7f040533, 0x7f040534
  };

  /**
   * Three consecutive ids, 0x7f040447 to 0x7f040449.
   */
  public static final int[] idsB7 = new int[] {
    0x7f040447, 0x7f040448, 0x7f040449
  };

  /**
   * Ten entries: 0x0101011f at index 0, then nine 0x7f04 ids. 0x7f040058 and 0x7f040059 are at
   * indices 4 and 5 here.
   */
  public static final int[] idsC7 = new int[] {
    0x0101011f, 0x7f040024, 0x7f04003c, 0x7f040055, 0x7f040058,
    0x7f040059, 0x7f0401b5, 0x7f040348, 0x7f040422, 0x7f04042a
  };

  /**
   * Five entries: four 0x0101 ids, then 0x7f0403dd at index 4.
   */
  public static final int[] idsN7 = new int[] {
    0x010100b2, 0x01010176, 0x0101017b, 0x01010262, 0x7f0403dd
  };

  /**
   * 0x7f040145 is idsO7[1] but idsra[0].
   */
  public static final int[] idsO7 = new int[] {
    0x010100d0, 0x7f040145
  };

  public static final int[] idsP7 = new int[] {
    0x0101011c, 0x01010194, 0x01010195, 0x01010196, 0x0101030c, 0x0101030d
  };

  public static final int[] idsQ7 = new int[] {
    0x01010199
  };

  public static final int[] idsR7 = new int[] {
    0x7f040183
  };

  /**
   * idsS7 has fourteen entries: three 0x0101 ids at indices 0 to 2, then eleven 0x7f04 ids.
   */
  public static final int[] idsS7 = new int[] {
    0x01010124, 0x01010125, 0x01010142, 0x7f040438, 0x7f040454,
    0x7f040487, 0x7f040488, 0x7f04048c, 0x7f0404fd, 0x7f0404fe,
    0x7f0404ff, 0x7f04052a, 0x7f040536, 0x7f040537
  };

  public static final int[] idsT7 = new int[] {
    0x7f040546
  };

  /**
   * Three 0x0101 ids; 0x010100f2 is at index 1 here, as it is in idsva.
   */
  public static final int[] idsV7 = new int[] {
    0x01010002, 0x010100f2, 0x0101014f
  };

  /**
   * idsW7 has 27 0x7f04 ids rising from 0x7f04048f to 0x7f0404ab. Valid indices run 0 to 26.
   */
  public static final int[] idsW7 = new int[] {
    0x7f04048f, 0x7f040490, 0x7f040491, 0x7f040492, 0x7f040493,
    0x7f040494, 0x7f040495, 0x7f040496, 0x7f040497, 0x7f040498,
    0x7f040499, 0x7f04049a, 0x7f04049b, 0x7f04049c, 0x7f04049d,
    0x7f04049e, 0x7f04049f, 0x7f0404a0, 0x7f0404a1, 0x7f0404a2,
    0x7f0404a3, 0x7f0404a4, 0x7f0404a6, 0x7f0404a7, 0x7f0404a9,
    0x7f0404aa, 0x7f0404ab
  };

  /**
   * idsy8 has sixteen entries: twelve 0x0101 ids at indices 0 to 11, then four 0x7f04 ids at 12 to
   * 15.
   */
  public static final int[] idsy8 = new int[] {
    0x01010095, 0x01010096, 0x01010097, 0x01010098, 0x0101009a,
    0x0101009b, 0x01010161, 0x01010162, 0x01010163, 0x01010164,
    0x010103ac, 0x01010585, 0x7f040229, 0x7f040233, 0x7f0404b0, 0x7f0404e7
  };

  public static final int[] idsM8 = new int[] {
    0x7f0404e2
  };

  /**
   * idsO8 has 80 entries: seven 0x0101 ids at indices 0 to 6, then 73 0x7f04 ids. It is long
   * enough for any index constant declared below.
   */
  public static final int[] idsO8 = new int[] {
    0x0101000e, 0x0101009a, 0x0101011f, 0x0101013f, 0x01010150,
    0x01010157, 0x0101015a, 0x7f040087, 0x7f040088, 0x7f040089,
    0x7f04008a, 0x7f04008b, 0x7f04008c, 0x7f04008d, 0x7f04008e,
    0x7f04008f, 0x7f040090, 0x7f040091, 0x7f040165, 0x7f040166,
    0x7f040167, 0x7f040168, 0x7f040169, 0x7f04016a, 0x7f04016e,
    0x7f04016f, 0x7f0401c8, 0x7f0401c9, 0x7f0401ca, 0x7f0401cb,
    0x7f0401cc, 0x7f0401cd, 0x7f0401ce, 0x7f0401cf, 0x7f0401d6,
    0x7f0401d7, 0x7f0401d8, 0x7f0401d9, 0x7f0401da, 0x7f0401db,
    0x7f0401de, 0x7f0401df, 0x7f0401e2, 0x7f04024d, 0x7f04024f,
    0x7f040250, 0x7f040251, 0x7f040257, 0x7f040258, 0x7f040259,
    0x7f04025a, 0x7f0403bb, 0x7f0403bc, 0x7f0403bd, 0x7f0403be,
    0x7f0403bf, 0x7f0403d6, 0x7f0403d7, 0x7f0403d8, 0x7f0403eb,
    0x7f0403ec, 0x7f0403ed, 0x7f040422, 0x7f04042a, 0x7f04045d,
    0x7f04045e, 0x7f04045f, 0x7f040460, 0x7f040461, 0x7f040462,
    0x7f040463, 0x7f04047e, 0x7f04047f, 0x7f040480
  };

  public static final int[] idsja = new int[] {
    0x01010034, 0x7f0401d0, 0x7f0401d1
  };

  /**
   * Thirty entries: two 0x0101 ids at indices 0 and 1, then 28 0x7f04 ids.
   */
  public static final int[] idsna = new int[] {
    0x010100af, 0x01010140, 0x7f040099, 0x7f0400f4, 0x7f0400f5,
    0x7f040148, 0x7f040149, 0x7f04014a, 0x7f04014b, 0x7f04014c,
    0x7f04014d, 0x7f040310, 0x7f040312, 0x7f040349, 0x7f040353,
    0x7f040393, 0x7f040394, 0x7f0403dd, 0x7f040479, 0x7f04047b,
    0x7f04047c, 0x7f04050e, 0x7f040512, 0x7f040513, 0x7f040514,
    0x7f040515, 0x7f040516, 0x7f040517, 0x7f040519, 0x7f04051a
  };

  public static final int[] idsoa = new int[] {
    0x01010034, 0x01010098, 0x010100d5, 0x010100f6, 0x0101013f,
    0x01010140, 0x0101014f, 0x7f040058, 0x7f040434
  };

  /**
   * Twelve entries: eleven 0x0101 ids at indices 0 to 10, then 0x7f040538 at index 11.
   */
  public static final int[] idspa = new int[] {
    0x01010320, 0x01010321, 0x01010322, 0x01010323, 0x01010324,
    0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x010103fa,
    0x01010440, 0x7f040538
  };

  /**
   * Eleven entries: 0x010100d0 at index 0, then ten 0x7f04 ids.
   */
  public static final int[] idsqa = new int[] {
    0x010100d0, 0x7f04004c, 0x7f040141, 0x7f040142, 0x7f0401af,
    0x7f0402b2, 0x7f040389, 0x7f0403c0, 0x7f04045c, 0x7f040539, 0x7f04053b
  };

  public static final int[] idsra = new int[] {
    0x7f040145, 0x7f040403, 0x7f040404, 0x7f040405, 0x7f040406
  };

  public static final int[] idssa = new int[] {
    0x01010000, 0x010100da, 0x7f0403b1, 0x7f0403b4, 0x7f0404f1
  };

  /**
   * idsta reads 0x7f040058 and 0x7f040059 at indices 1 and 2, as idsa3 does. idsj4 holds the same
   * pair at 6 and 7, and idsC7 at 4 and 5.
   */
  public static final int[] idsta = new int[] {
    0x010100d4, 0x7f040058, 0x7f040059
  };

  /**
   * A single entry, 0x010100c4, so only index 0 can be read.
   */
  public static final int[] idsua = new int[] {
    0x010100c4
  };

  public static final int[] idsva = new int[] {
    0x010100d0, 0x010100f2, 0x010100f3
  };

  /**
   * Each constant from here on is a static final int with a literal value, so javac copies the
   * value into every class that uses it. Changing a number here only reaches those classes after
   * they are recompiled. The constants are listed by name, not grouped by array, and each value
   * only means something with the array it is applied to: 3 reads 0x7f040148 from idsa but
   * 0x7f04024c from idse.
   */
  public static final int idA0 = 3;
  public static final int idA1 = 25;
  public static final int idA2 = 16;
  public static final int idA3 = 2;
  /**
   * idA2 and idA4 are both 16. Equal values address the same position, which yields the same id
   * only when applied to the same array.
   */
  public static final int idA4 = 16;
  public static final int idA6 = 9;
  public static final int idA8 = 1;
  /**
   * An index of 37 needs an array with at least 38 entries. On idsb1, with 42 entries, it reads a
   * 0x7f04 id; on idsI6, with 36 entries, the read throws ArrayIndexOutOfBoundsException.
   */
  public static final int idA9 = 37;
  public static final int idB0 = 4;
  public static final int idB1 = 26;
  public static final int idB2 = 17;
  public static final int idB4 = 19;
  public static final int idB6 = 10;
  public static final int idB8 = 2;
  public static final int idB9 = 38;
  public static final int idC0 = 5;
  public static final int idC1 = 27;
  public static final int idC2 = 18;
  public static final int idC4 = 20;
  public static final int idC6 = 11;
  public static final int idC8 = 3;
  public static final int idC9 = 39;
  public static final int idD0 = 6;
  public static final int idD1 = 28;
  public static final int idD2 = 19;
  public static final int idD4 = 21;
  /**
   * Index 0 is valid on any non-empty array, but it still throws on the zero-length idsd and idsz.
   */
  public static final int idD5 = 0;
  public static final int idD6 = 12;
  public static final int idD7 = 0;
  public static final int idD8 = 4;
  public static final int idD9 = 40;
  public static final int idE0 = 7;
  public static final int idE1 = 29;
  public static final int idE2 = 20;
  public static final int idE5 = 1;
  public static final int idE6 = 13;
  public static final int idE7 = 1;
  public static final int idE8 = 5;
  public static final int idE9 = 41;
  public static final int idF0 = 8;
  public static final int idF1 = 30;
  public static final int idF2 = 21;
  public static final int idF4 = 0;
  public static final int idF6 = 14;
  public static final int idF7 = 2;
  public static final int idF8 = 6;
  public static final int idF9 = 42;
  /**
   * Index 0 reads the first entry, for example 0x7f04004f from idsa or 0x010100b3 from idsb.
   */
  public static final int idG = 0;
  public static final int idG0 = 9;
  public static final int idG1 = 31;
  public static final int idG2 = 22;
  public static final int idG4 = 1;
  public static final int idG5 = 0;
  public static final int idG6 = 15;
  public static final int idG7 = 3;
  public static final int idG8 = 7;
  public static final int idG9 = 43;
  public static final int idH = 1;
  public static final int idH0 = 10;
  public static final int idH1 = 32;
  public static final int idH2 = 23;
  public static final int idH4 = 2;
  public static final int idH5 = 1;
  public static final int idH7 = 4;
  public static final int idH8 = 8;
  public static final int idH9 = 44;
  public static final int idI = 2;
  public static final int idI0 = 11;
  public static final int idI1 = 33;
  public static final int idI4 = 3;
  public static final int idI7 = 5;
  public static final int idI8 = 9;
  public static final int idI9 = 45;
  public static final int idJ = 3;
  public static final int idJ0 = 12;
  public static final int idJ1 = 34;
  public static final int idJ2 = 0;
  public static final int idJ7 = 6;
  public static final int idJ8 = 10;
  public static final int idJ9 = 46;
  public static final int idK = 4;
  public static final int idK0 = 13;
  public static final int idK1 = 35;
  public static final int idK2 = 1;
  public static final int idK4 = 1;
  public static final int idK5 = 0;
  public static final int idK7 = 7;
  public static final int idK8 = 12;
  public static final int idK9 = 47;
  public static final int idL = 5;
  public static final int idL0 = 14;
  public static final int idL1 = 36;
  public static final int idL4 = 2;
  public static final int idL5 = 1;
  public static final int idL7 = 8;
  public static final int idL8 = 14;
  public static final int idL9 = 48;
  public static final int idM = 6;
  public static final int idM0 = 15;
  public static final int idM1 = 37;
  public static final int idM4 = 3;
  public static final int idM5 = 2;
  public static final int idM7 = 9;
  public static final int idM9 = 49;
  public static final int idN = 7;
  public static final int idN0 = 16;
  /**
   * 39 needs an array of at least 40 entries, such as idsb1, idsE or idsO8.
   */
  public static final int idN1 = 39;
  public static final int idN4 = 4;
  public static final int idN8 = 0;
  public static final int idN9 = 50;
  public static final int idO = 8;
  public static final int idO0 = 17;
  public static final int idO1 = 40;
  public static final int idO4 = 5;
  public static final int idO5 = 0;
  public static final int idO9 = 51;
  public static final int idP = 9;
  public static final int idP0 = 18;
  public static final int idP1 = 41;
  public static final int idP4 = 7;
  public static final int idP5 = 1;
  public static final int idP6 = 0;
  public static final int idP8 = 0;
  public static final int idP9 = 52;
  public static final int idQ = 10;
  public static final int idQ0 = 19;
  public static final int idQ3 = 0;
  public static final int idQ4 = 8;
  public static final int idQ5 = 2;
  public static final int idQ8 = 1;
  public static final int idQ9 = 53;
  public static final int idR = 11;
  public static final int idR0 = 20;
  public static final int idR1 = 0;
  public static final int idR3 = 1;
  public static final int idR4 = 9;
  public static final int idR8 = 2;
  public static final int idR9 = 54;
  public static final int idS = 12;
  public static final int idS0 = 21;
  public static final int idS1 = 1;
  public static final int idS3 = 2;
  public static final int idS4 = 10;
  public static final int idS5 = 0;
  public static final int idS8 = 3;
  public static final int idS9 = 55;
  public static final int idT = 13;
  public static final int idT0 = 23;
  public static final int idT1 = 2;
  public static final int idT5 = 1;
  public static final int idT6 = 0;
  public static final int idT8 = 4;
  public static final int idT9 = 56;
  public static final int idU = 14;
  public static final int idU1 = 3;
  public static final int idU4 = 0;
  public static final int idU5 = 2;
  public static final int idU7 = 0;
  public static final int idU8 = 5;
  public static final int idU9 = 57;
  public static final int idV = 15;
  public static final int idV1 = 4;
  public static final int idV3 = 0;
  public static final int idV4 = 1;
  public static final int idV8 = 6;
  public static final int idV9 = 58;
  public static final int idW = 16;
  public static final int idW1 = 5;
  public static final int idW3 = 1;
  public static final int idW4 = 2;
  public static final int idW5 = 0;
  public static final int idW6 = 0;
  public static final int idW8 = 7;
  public static final int idW9 = 59;
  public static final int idX = 17;
  public static final int idX0 = 3;
  public static final int idX1 = 6;
  public static final int idX3 = 2;
  public static final int idX4 = 3;
  public static final int idX5 = 1;
  public static final int idX7 = 0;
  public static final int idX8 = 8;
  public static final int idX9 = 60;
  public static final int idY = 18;
  public static final int idY2 = 0;
  public static final int idY3 = 3;
  public static final int idY4 = 4;
  public static final int idY5 = 2;
  public static final int idY7 = 1;
  public static final int idY8 = 9;
  public static final int idY9 = 61;
  public static final int idZ = 19;
  public static final int idZ0 = 0;
  public static final int idZ1 = 0;
  public static final int idZ2 = 1;
  public static final int idZ3 = 4;
  public static final int idZ4 = 5;
  public static final int idZ5 = 3;
  public static final int idZ7 = 2;
  public static final int idZ8 = 10;
  /**
   * 64 needs at least 65 entries. idsE, idsN2, idsO2, idsQ2, idsM3 and idsO8 are long enough;
   * idsb1, with 42 entries, is not.
   */
  public static final int idZ9 = 64;
  public static final int ida0 = 20;
  public static final int ida2 = 1;
  public static final int ida5 = 6;
  public static final int ida6 = 4;
  public static final int ida7 = 0;
  public static final int ida8 = 3;
  public static final int ida9 = 11;
  /**
   * idaa through idia rise by one from 65 to 73. Each is valid only on an array whose length is
   * greater than the value, so idia = 73 needs at least 74 entries.
   */
  public static final int idaa = 65;
  public static final int idb0 = 21;
  public static final int idb2 = 2;
  public static final int idb3 = 0;
  public static final int idb5 = 7;
  public static final int idb7 = 1;
  public static final int idb8 = 4;
  public static final int idb9 = 12;
  public static final int idba = 66;
  public static final int idc0 = 22;
  public static final int idc1 = 0;
  public static final int idc3 = 1;
  public static final int idc4 = 0;
  public static final int idc5 = 8;
  public static final int idc7 = 2;
  public static final int idc8 = 5;
  public static final int idc9 = 13;
  public static final int idca = 67;
  public static final int idd0 = 23;
  public static final int idd1 = 1;
  public static final int idd2 = 0;
  public static final int idd3 = 2;
  public static final int idd4 = 1;
  public static final int idd5 = 9;
  public static final int idd7 = 3;
  public static final int idd8 = 6;
  public static final int idd9 = 14;
  public static final int idda = 68;
  public static final int ide0 = 24;
  public static final int ide1 = 3;
  public static final int ide2 = 1;
  public static final int ide3 = 3;
  public static final int ide4 = 2;
  public static final int ide7 = 4;
  public static final int ide8 = 7;
  public static final int ide9 = 15;
  public static final int idea = 69;
  public static final int idf0 = 25;
  public static final int idf1 = 4;
  public static final int idf3 = 4;
  public static final int idf4 = 3;
  public static final int idf5 = 0;
  public static final int idf7 = 5;
  public static final int idf8 = 8;
  public static final int idf9 = 16;
  public static final int idfa = 70;
  public static final int idg0 = 26;
  public static final int idg1 = 5;
  public static final int idg2 = 0;
  public static final int idg3 = 5;
  public static final int idg4 = 4;
  public static final int idg5 = 1;
  public static final int idg7 = 6;
  public static final int idg8 = 9;
  public static final int idg9 = 17;
  public static final int idga = 71;
  public static final int idh1 = 6;
  public static final int idh2 = 1;
  public static final int idh3 = 6;
  public static final int idh4 = 5;
  public static final int idh5 = 2;
  public static final int idh7 = 7;
  public static final int idh8 = 10;
  public static final int idh9 = 18;
  public static final int idha = 72;
  public static final int idi0 = 1;
  public static final int idi1 = 7;
  public static final int idi2 = 2;
  public static final int idi3 = 7;
  public static final int idi4 = 6;
  public static final int idi5 = 3;
  public static final int idi7 = 8;
  public static final int idi8 = 11;
  public static final int idi9 = 19;
  public static final int idia = 73;
  public static final int idj0 = 2;
  public static final int idj1 = 8;
  public static final int idj3 = 8;
  public static final int idj5 = 4;
  public static final int idj7 = 9;
  public static final int idj8 = 12;
  public static final int idj9 = 20;
  public static final int idk0 = 3;
  public static final int idk1 = 9;
  public static final int idk2 = 0;
  public static final int idk3 = 9;
  public static final int idk4 = 0;
  public static final int idk5 = 5;
  public static final int idk8 = 13;
  public static final int idk9 = 21;
  /**
   * idka, idla and idma are 0, 1 and 2, so they fit even the two-entry arrays except at 2, where a
   * length of at least 3 is needed.
   */
  public static final int idka = 0;
  public static final int idl = 0;
  public static final int idl0 = 4;
  public static final int idl1 = 10;
  public static final int idl2 = 1;
  public static final int idl3 = 10;
  public static final int idl4 = 1;
  public static final int idl5 = 6;
  public static final int idl6 = 0;
  public static final int idl7 = 0;
  public static final int idl8 = 14;
  public static final int idl9 = 22;
  public static final int idla = 1;
  public static final int idm = 1;
  public static final int idm0 = 5;
  public static final int idm1 = 11;
  public static final int idm2 = 2;
  public static final int idm3 = 11;
  public static final int idm4 = 2;
  public static final int idm5 = 7;
  public static final int idm6 = 1;
  public static final int idm7 = 1;
  public static final int idm8 = 15;
  public static final int idm9 = 23;
  public static final int idma = 2;
  public static final int idn = 2;
  public static final int idn0 = 6;
  public static final int idn1 = 12;
  public static final int idn2 = 3;
  public static final int idn3 = 12;
  public static final int idn4 = 3;
  /**
   * Applied to idsb1, index 11 reads 0x7f0400c9, the fifth of its 0x7f04 ids, because indices 0 to
   * 6 hold 0x0101 ids.
   */
  public static final int idn5 = 11;
  public static final int idn6 = 2;
  public static final int idn7 = 2;
  public static final int idn8 = 16;
  public static final int idn9 = 24;
  public static final int ido = 3;
  public static final int ido0 = 7;
  public static final int ido1 = 13;
  public static final int ido2 = 4;
  public static final int ido3 = 15;
  public static final int ido4 = 4;
  public static final int ido5 = 12;
  public static final int ido6 = 3;
  public static final int ido7 = 3;
  public static final int ido8 = 17;
  public static final int ido9 = 25;
  public static final int idp = 4;
  public static final int idp0 = 8;
  public static final int idp1 = 14;
  public static final int idp2 = 5;
  public static final int idp3 = 16;
  public static final int idp4 = 5;
  public static final int idp6 = 4;
  public static final int idp7 = 4;
  public static final int idp8 = 18;
  public static final int idp9 = 26;
  public static final int idq = 5;
  public static final int idq0 = 9;
  public static final int idq1 = 15;
  public static final int idq2 = 6;
  public static final int idq4 = 6;
  public static final int idq5 = 0;
  public static final int idq7 = 5;
  public static final int idq8 = 19;
  public static final int idq9 = 27;
  public static final int idr = 6;
  public static final int idr1 = 16;
  public static final int idr2 = 7;
  public static final int idr3 = 0;
  public static final int idr4 = 7;
  public static final int idr5 = 1;
  /**
   * Zero again: several constants share this value, so a search by value cannot tell which array a
   * constant is meant for.
   */
  public static final int idr6 = 0;
  public static final int idr7 = 6;
  public static final int idr8 = 20;
  public static final int idr9 = 28;
  public static final int ids = 7;
  public static final int ids1 = 17;
  public static final int ids2 = 8;
  public static final int ids4 = 8;
  public static final int ids5 = 2;
  public static final int ids6 = 1;
  public static final int ids7 = 9;
  public static final int ids8 = 21;
  public static final int ids9 = 29;
  public static final int idt = 8;
  public static final int idt0 = 0;
  public static final int idt1 = 18;
  public static final int idt2 = 9;
  public static final int idt3 = 0;
  public static final int idt4 = 9;
  public static final int idt5 = 3;
  public static final int idt6 = 2;
  public static final int idt7 = 10;
  public static final int idt8 = 22;
  public static final int idt9 = 30;
  public static final int idu0 = 1;
  public static final int idu1 = 19;
  public static final int idu2 = 10;
  public static final int idu3 = 1;
  public static final int idu4 = 10;
  public static final int idu5 = 4;
  public static final int idu6 = 3;
  public static final int idu8 = 23;
  public static final int idu9 = 31;
  public static final int idv0 = 2;
  public static final int idv1 = 20;
  public static final int idv2 = 11;
  public static final int idv4 = 11;
  public static final int idv5 = 6;
  public static final int idv6 = 4;
  public static final int idv7 = 2;
  public static final int idv8 = 24;
  public static final int idv9 = 32;
  public static final int idw = 0;
  public static final int idw1 = 21;
  public static final int idw2 = 12;
  public static final int idw4 = 12;
  public static final int idw5 = 7;
  public static final int idw6 = 5;
  public static final int idw7 = 3;
  public static final int idw8 = 25;
  public static final int idw9 = 33;
  public static final int idx = 1;
  /**
   * idx0, idy0 and idz0 are 0, 1 and 2, and idA0 continues the same climb from 3.
   */
  public static final int idx0 = 0;
  public static final int idx1 = 22;
  public static final int idx2 = 13;
  public static final int idx4 = 13;
  public static final int idx5 = 8;
  public static final int idx6 = 6;
  public static final int idx7 = 4;
  public static final int idx8 = 26;
  public static final int idx9 = 34;
  public static final int idy = 2;
  public static final int idy0 = 1;
  public static final int idy1 = 23;
  public static final int idy2 = 14;
  public static final int idy3 = 0;
  public static final int idy4 = 14;
  public static final int idy5 = 9;
  public static final int idy6 = 7;
  public static final int idy7 = 5;
  public static final int idy9 = 35;
  public static final int idz0 = 2;
  public static final int idz1 = 24;
  public static final int idz2 = 15;
  public static final int idz3 = 1;
  public static final int idz4 = 15;
  public static final int idz5 = 10;
  public static final int idz6 = 8;
  public static final int idz7 = 6;
  /**
   * Index 0 throws only on the zero-length arrays idsd and idsz.
   */
  public static final int idz8 = 0;
  /**
   * 36 reads idsb1[36], which is 0x7f040409. On idsI6, whose highest index is 35, the same read
   * throws ArrayIndexOutOfBoundsException.
   */
  public static final int idz9 = 36;
}
