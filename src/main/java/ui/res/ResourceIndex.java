/*
 * Holds fixed tables of int numbers that other code reads directly: each ids array is an ordered
 * list of values, and each index constant is a position between 0 and 61. The class has no methods
 * and no instance state. A caller pairs an array with a position and reads one element. The arrays
 * are shared static state, created once when the class loads. final fixes only each reference, so
 * an element written by any caller is seen by every other reader. The index constants are
 * compile-time constants, so their values are copied into the classes that use them.
 */
package ui.res;

/**
 * Declared abstract but with no abstract methods, so it cannot be created with new and is used
 * only through its static fields.
 */
public abstract class ResourceIndex {

	/**
	 * Across the class every value lies in one of two bands, 16842752 to 16844165 or 2130903040 to
	 * 2130903908. This array of 29 uses only the upper band and rises from 2130903099 to
	 * 2130903847. Its six consecutive values 2130903251 to 2130903256, at positions 3 to 8, recur
	 * in idso5.
	 */
	public static final int[] idsa = { 2130903099, 2130903106, 2130903107, 2130903251, 2130903252, 2130903253, 2130903254,
			2130903255, 2130903256, 2130903292, 2130903308, 2130903309, 2130903333, 2130903415, 2130903421, 2130903427,
			2130903428, 2130903431, 2130903443, 2130903456, 2130903568, 2130903623, 2130903665, 2130903672, 2130903673,
			2130903748, 2130903751, 2130903837, 2130903847

	};

	/**
	 * Its single value 16842931 also opens idsp1 and idsa2. Each initializer builds its own array,
	 * so a change here leaves those untouched.
	 */
	public static final int[] idsb = { 16842931

	};

	public static final int[] idsc = { 16843071

	};

	/**
	 * Empty array of length 0. A loop over it runs zero times, and reading idsd[0] or any other
	 * position throws ArrayIndexOutOfBoundsException, so check length before indexing.
	 */
	public static final int[] idsd = {

	};

	/**
	 * Five of these six values (2130903099, 2130903106, 2130903415, 2130903751, 2130903847) also
	 * appear in idsa, in the same order; 2130903214 is the one idsa lacks.
	 */
	public static final int[] idse = { 2130903099, 2130903106, 2130903214, 2130903415, 2130903751, 2130903847

	};

	public static final int[] idsf = { 2130903352, 2130903444

	};

	/**
	 * Where an array mixes both bands, the lower-band value comes first, as 16842994 does here
	 * ahead of the seven upper-band values, so the list still rises.
	 */
	public static final int[] idsg = { 16842994, 2130903153, 2130903154, 2130903556, 2130903557, 2130903620, 2130903712,
			2130903714

	};

	public static final int[] idsh = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533

	};

	public static final int[] idsi = { 16842960, 16843161

	};

	public static final int[] idsj = { 16843161, 16843849, 16843850, 16843851

	};

	public static final int[] idsk = { 16842964, 16843919, 16844096, 2130903333, 2130903353, 2130903547, 2130903548,
			2130903742

	};

	public static final int[] idst = { 2130903736, 2130903737, 2130903739, 2130903740

	};

	public static final int[] idsu = { 2130903545, 2130903546

	};

	public static final int[] idsx = { 16843033, 2130903727, 2130903835, 2130903836

	};

	public static final int[] idsy = { 16843074, 2130903832, 2130903833, 2130903834

	};

	public static final int[] idsz = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667

	};

	/**
	 * 21 values, so reads at positions 0 to 20 are valid. The first value, 16842804, also begins
	 * idsz, idsU, idsp5, idsQ2 and idsk5.
	 */
	public static final int[] idsA = { 16842804, 2130903093, 2130903094, 2130903095, 2130903096, 2130903097, 2130903317,
			2130903318, 2130903319, 2130903320, 2130903322, 2130903323, 2130903324, 2130903325, 2130903375, 2130903397,
			2130903405, 2130903477, 2130903550, 2130903790, 2130903818

	};

	/**
	 * The longest table, at 125 values, so its valid positions run 0 to 124. The blank lines
	 * inside the initializer only break up the text and add no elements. Values rise throughout
	 * but with gaps, for example from 2130903052 straight to 2130903054, so a value's position
	 * cannot be worked out from the value.
	 */
	public static final int[] idsB = { 16842839, 16842926, 2130903040, 2130903041, 2130903042, 2130903043, 2130903044,
			2130903045, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903054,
			2130903055, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063,
			2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903074, 2130903075,
			2130903076, 2130903077, 2130903078, 2130903092, 2130903129, 2130903146, 2130903147, 2130903148, 2130903149,
			2130903150, 2130903156, 2130903157, 2130903176, 2130903183, 2130903220, 2130903221, 2130903222, 2130903223,
			2130903224, 2130903225, 2130903226, 2130903233, 2130903234, 2130903241, 2130903264, 2130903305, 2130903306,
			2130903307, 2130903310, 2130903312, 2130903327, 2130903328, 2130903330, 2130903331, 2130903332, 2130903427,
			2130903442, 2130903552, 2130903553, 2130903554, 2130903555, 2130903558, 2130903559, 2130903560, 2130903561,
			2130903562, 2130903563, 2130903564, 2130903565, 2130903566,

			2130903643, 2130903644, 2130903645, 2130903664, 2130903666, 2130903676, 2130903678,
			2130903679, 2130903680, 2130903697, 2130903698, 2130903699, 2130903700,

			2130903724, 2130903725, 2130903758,

			2130903801, 2130903803, 2130903804, 2130903805, 2130903807, 2130903808, 2130903809, 2130903810, 2130903813,
			2130903814,

			2130903849, 2130903850, 2130903851, 2130903852,

			2130903887, 2130903896, 2130903897, 2130903898, 2130903899, 2130903900, 2130903901, 2130903902, 2130903903,
			2130903904, 2130903905

	};

	public static final int[] idsC = { 2130903100, 2130903110, 2130903112, 2130903429, 2130903594, 2130903626, 2130903886

	};

	/**
	 * Eleven values. The last three, 2130903637, 2130903639 and 2130903640, make up the whole of
	 * idsY1, which is a separate array holding its own copy.
	 */
	public static final int[] idsD = { 2130903108, 2130903333, 2130903363, 2130903364, 2130903365, 2130903366, 2130903367,
			2130903422, 2130903637, 2130903639, 2130903640

	};

	public static final int[] idsE = { 2130903108, 2130903333, 2130903448, 2130903451, 2130903453, 2130903454, 2130903457,
			2130903469, 2130903470, 2130903471, 2130903476, 2130903601

	};

	public static final int[] idsF = { 16843840, 2130903108, 2130903119, 2130903120, 2130903121, 2130903122, 2130903123,
			2130903125, 2130903126, 2130903127, 2130903410, 2130903702, 2130903705

	};

	public static final int[] idsS = { 2130903079

	};

	public static final int[] idsT = { 16843071, 16843072, 2130903167, 2130903168, 2130903169, 2130903171, 2130903172,
			2130903173, 2130903257, 2130903258, 2130903259, 2130903260, 2130903261

	};

	public static final int[] idsU = { 16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903179, 2130903180,
			2130903181, 2130903182, 2130903184, 2130903185, 2130903186, 2130903188, 2130903189, 2130903190, 2130903191,
			2130903192, 2130903193, 2130903194, 2130903199, 2130903200, 2130903201, 2130903203, 2130903207, 2130903208,
			2130903209, 2130903210, 2130903211, 2130903212, 2130903213, 2130903344, 2130903420, 2130903432, 2130903436,
			2130903687, 2130903702, 2130903705, 2130903709, 2130903815, 2130903819

	};

	public static final int[] idsJ0 = { 2130903178, 2130903195, 2130903196, 2130903197, 2130903701, 2130903715, 2130903716

	};

	public static final int[] idsR0 = { 2130903217, 2130903218, 2130903262, 2130903354, 2130903355, 2130903356, 2130903357,
			2130903358, 2130903359, 2130903360, 2130903597, 2130903692, 2130903694, 2130903743, 2130903837, 2130903838,
			2130903848

	};

	public static final int[] idsj1 = { 2130903489, 2130903490

	};

	public static final int[] idsm1 = { 16843173, 16843551, 2130903080

	};

	public static final int[] idsn1 = { 16843015, 2130903151, 2130903158, 2130903159

	};

	public static final int[] idso1 = { 2130903473, 2130903741

	};

	public static final int[] idsp1 = { 16842931, 2130903486, 2130903487, 2130903488, 2130903533, 2130903542, 2130903543

	};

	public static final int[] idsq1 = { 2130903089, 2130903090, 2130903113, 2130903219, 2130903321, 2130903409, 2130903723,
			2130903822

	};

	public static final int[] idsr1 = { 2130903333, 2130903361, 2130903420, 2130903709, 2130903713

	};

	public static final int[] idss1 = { 2130903117, 2130903118

	};

	public static final int[] idsv1 = { 16842766, 2130903108, 2130903109, 2130903128, 2130903333, 2130903344, 2130903368,
			2130903369, 2130903420, 2130903430, 2130903596, 2130903671, 2130903687, 2130903702, 2130903705, 2130903709,
			2130903882

	};

	/**
	 * Holds only 2130903117, the first of the two values in idss1. The two arrays share no
	 * storage.
	 */
	public static final int[] idsL1 = { 2130903117

	};

	public static final int[] idsN1 = { 2130903465, 2130903551

	};

	public static final int[] idsQ1 = { 2130903398, 2130903399, 2130903400, 2130903401, 2130903402, 2130903403

	};

	public static final int[] idsR1 = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903396, 2130903404, 2130903405,
			2130903406, 2130903873

	};

	public static final int[] idsS1 = { 16843017, 16843264, 2130903407

	};

	public static final int[] idsW1 = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
			16844048, 16844049, 16844050, 16844051

	};

	public static final int[] idsX1 = { 16843173, 16844052

	};

	public static final int[] idsY1 = { 2130903637, 2130903639, 2130903640

	};

	public static final int[] idsZ1 = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130903309, 2130903311,
			2130903600, 2130903708

	};

	public static final int[] idsa2 = { 16842931, 16842996, 16842997, 16843137

	};

	public static final int[] idsb2 = { 16843436, 16843437

	};

	public static final int[] idsc2 = { 2130903101, 2130903102, 2130903103, 2130903104

	};

	public static final int[] idsd2 = { 2130903571, 2130903572, 2130903573, 2130903574, 2130903575

	};

	public static final int[] idse2 = { 16843296

	};

	public static final int[] idsg2 = { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903108, 2130903109,
			2130903271, 2130903333, 2130903431, 2130903433, 2130903434, 2130903435, 2130903437, 2130903438, 2130903687,
			2130903702, 2130903705, 2130903744, 2130903745

	};

	public static final int[] idsA2 = { 2130903177, 2130903701, 2130903716

	};

	public static final int[] idsB2 = { 16843277, 2130903295, 2130903296, 2130903297, 2130903298, 2130903677, 2130903906,
			2130903907, 2130903908

	};

	public static final int[] idsC2 = { 16843191, 16843192, 16843193, 16843194, 2130903449, 2130903458, 2130903459,
			2130903466, 2130903467, 2130903471

	};

	public static final int[] idsD2 = { 16843237, 2130903170, 2130903179, 2130903181, 2130903687, 2130903702, 2130903705,
			2130903738, 2130903744, 2130903745

	};

	/**
	 * Holds the same two values as idsH2 but is a distinct object. idsE2 == idsH2 is false while
	 * Arrays.equals(idsE2, idsH2) is true, and a write into one does not reach the other.
	 */
	public static final int[] idsE2 = { 2130903158, 2130903883

	};

	public static final int[] idsH2 = { 2130903158, 2130903883

	};

	/**
	 * This pair, 2130903702 then 2130903705, also appears next to each other in idsF, idsU, idsv1,
	 * idsg2, idsD2, idss3 and idsb4.
	 */
	public static final int[] idsK2 = { 2130903702, 2130903705

	};

	public static final int[] idsN2 = { 16844159, 2130903550

	};

	/**
	 * Is idsN2 with 16842804 placed in front, so each shared value sits one position later here.
	 * For example, 2130903550 is at position 1 in idsN2 and at position 2 here.
	 */
	public static final int[] idsQ2 = { 16842804, 16844159, 2130903550

	};

	public static final int[] idsU2 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232

	};

	public static final int[] idsV2 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
			16843234, 16843235, 16843236, 16843237, 16843375, 2130903053, 2130903071, 2130903073, 2130903081,
			2130903250, 2130903437, 2130903438, 2130903627, 2130903707, 2130903854

	};

	public static final int[] idsW2 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903670,
			2130903746

	};

	public static final int[] idsX2 = { 16842964, 16842973, 16843039, 2130903333, 2130903414, 2130903448, 2130903450,
			2130903452, 2130903453, 2130903454, 2130903455, 2130903458, 2130903459, 2130903460, 2130903461, 2130903462,
			2130903463, 2130903464, 2130903468, 2130903471, 2130903601

	};

	public static final int[] idsY2 = { 16843126, 16843465, 2130903634

	};

	public static final int[] idsZ2 = { 2130903735

	};

	public static final int[] idsa3 = { 2130903885

	};

	public static final int[] idsb3 = { 2130903636, 2130903642

	};

	public static final int[] idsc3 = { 16842948, 16842987, 16842993, 2130903370, 2130903371, 2130903372, 2130903373,
			2130903374, 2130903485, 2130903686, 2130903722, 2130903728

	};

	public static final int[] idsd3 = { 2130903445

	};

	public static final int[] idse3 = { 2130903124

	};

	public static final int[] idsg3 = { 16842970, 16843039, 16843296, 16843364, 2130903207, 2130903242, 2130903300,
			2130903411, 2130903439, 2130903482, 2130903674, 2130903675, 2130903695, 2130903696, 2130903747, 2130903755,
			2130903889

	};

	public static final int[] idsh3 = { 2130903266, 2130903267, 2130903268, 2130903269, 2130903270, 2130903272, 2130903273,
			2130903274, 2130903275, 2130903276

	};

	/**
	 * Equals idsK2 followed by 2130903744 and 2130903745. The same four values end idsg2, and
	 * idsD2 holds them with 2130903738 between the two pairs.
	 */
	public static final int[] idss3 = { 2130903702, 2130903705, 2130903744, 2130903745

	};

	public static final int[] idst3 = { 16842766, 16842788, 16843078, 16843486, 16843487, 2130903412, 2130903413, 2130903474,
			2130903475, 2130903823, 2130903824, 2130903825, 2130903829, 2130903830, 2130903831, 2130903859, 2130903860,
			2130903861, 2130903862

	};

	public static final int[] idsu3 = { 2130903719, 2130903720, 2130903721

	};

	public static final int[] idsv3 = { 16843039, 2130903072, 2130903085, 2130903105, 2130903108, 2130903109, 2130903333,
			2130903592

	};

	public static final int[] idsE3 = { 16842930, 16843126, 16843131, 16843362, 2130903665

	};

	/**
	 * Matches idsh element for element, six values from 16843036 to 16843533, yet is its own
	 * array. Compare the two with Arrays.equals, not ==.
	 */
	public static final int[] idsF3 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533

	};

	/**
	 * Its single value 16843161 is also the second element of idsi and the first of idsj.
	 */
	public static final int[] idsG3 = { 16843161

	};

	public static final int[] idsH3 = { 16843044, 16843045, 16843074, 2130903711, 2130903726, 2130903756, 2130903757,
			2130903759, 2130903826, 2130903827, 2130903828, 2130903858, 2130903863, 2130903864

	};

	public static final int[] idsI3 = { 2130903883

	};

	public static final int[] idsJ3 = { 16842754, 16842994, 16843087

	};

	/**
	 * 25 values that climb by one from 2130903760 to 2130903781, skip 2130903782, then go on from
	 * 2130903783 to 2130903785. So position 22 holds 2130903783, not 2130903782.
	 */
	public static final int[] idsK3 = { 2130903760, 2130903761, 2130903762, 2130903763, 2130903764, 2130903765, 2130903766,
			2130903767, 2130903768, 2130903769, 2130903770, 2130903771, 2130903772, 2130903773, 2130903774, 2130903775,
			2130903776, 2130903777, 2130903778, 2130903779, 2130903780, 2130903781, 2130903783, 2130903784, 2130903785

	};

	public static final int[] idsL3 = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
			16843107, 16843108, 16843692, 16844165, 2130903397, 2130903405, 2130903790, 2130903818

	};

	public static final int[] idsZ3 = { 2130903816

	};

	/**
	 * 62 values, so positions 0 to 61 are valid; 61 is also the largest index constant in the
	 * class, indexj5. Rising order holds across both bands: three lower-band values first, then
	 * upper-band values up to 2130903754.
	 */
	public static final int[] idsb4 = { 16842766, 16842906, 16843088, 2130903134, 2130903135, 2130903136, 2130903137,
			2130903138, 2130903139, 2130903140, 2130903141, 2130903142, 2130903143, 2130903144, 2130903277, 2130903278,
			2130903279, 2130903280, 2130903281, 2130903282, 2130903336, 2130903337, 2130903338, 2130903339, 2130903340,
			2130903341, 2130903345, 2130903346, 2130903347, 2130903348, 2130903349, 2130903350, 2130903351, 2130903416,
			2130903417, 2130903418, 2130903419, 2130903423, 2130903424, 2130903425, 2130903426, 2130903646, 2130903647,
			2130903648, 2130903649, 2130903650, 2130903659, 2130903660, 2130903661, 2130903667, 2130903668, 2130903669,
			2130903702, 2130903705, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734, 2130903752, 2130903753,
			2130903754

	};

	public static final int[] idsk5 = { 16842804, 2130903342, 2130903343

	};

	/**
	 * 30 values in rising order. Positions 5 to 10 hold 2130903251 to 2130903256, the same run
	 * that idsa keeps at positions 3 to 8.
	 */
	public static final int[] idso5 = { 16842927, 16843072, 2130903152, 2130903215, 2130903216, 2130903251, 2130903252,
			2130903253, 2130903254, 2130903255, 2130903256, 2130903568, 2130903569, 2130903593, 2130903601, 2130903621,
			2130903622, 2130903665, 2130903748, 2130903749, 2130903750, 2130903837, 2130903839, 2130903840, 2130903841,
			2130903842, 2130903843, 2130903844, 2130903845, 2130903846

	};

	public static final int[] idsp5 = { 16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130903108

	};

	public static final int[] idsq5 = { 16842752, 16842970, 2130903638, 2130903641, 2130903820

	};

	public static final int[] idsr5 = { 16842964, 2130903108, 2130903109

	};

	public static final int[] idss5 = { 16842948

	};

	/**
	 * Three lower-band values. The first, 16842960, also opens idsi and is the second element of
	 * idsU2.
	 */
	public static final int[] idst5 = { 16842960, 16842994, 16842995

	};

	/**
	 * javac copies these constant values into each class that reads them, so a change here takes
	 * effect elsewhere only after those classes are recompiled. Many names share a value, so
	 * search by name, not by number, before editing. indexA0 to indexF0 hold 31 to 36, following
	 * on from indexa0 to indexz0, which cover 5 to 30.
	 */
	public static final int indexA0 = 31;
	/**
	 * indexA1 to indexI1 count 4 to 12, then indexJ1 jumps to 15 and indexK1 to 16; this run skips
	 * 13 and 14.
	 */
	public static final int indexA1 = 4;
	/**
	 * indexA3 to indexD3 hold 4 to 7, the same numbers as indexA1 to indexD1 on the lines beside
	 * them.
	 */
	public static final int indexA3 = 4;
	public static final int indexA4 = 24;
	public static final int indexB0 = 32;
	public static final int indexB1 = 5;
	public static final int indexB3 = 5;
	public static final int indexB4 = 25;
	public static final int indexC0 = 33;
	public static final int indexC1 = 6;
	public static final int indexC3 = 6;
	public static final int indexC4 = 26;
	public static final int indexD0 = 34;
	public static final int indexD1 = 7;
	public static final int indexD3 = 7;
	public static final int indexD4 = 27;
	public static final int indexE0 = 35;
	public static final int indexE1 = 8;
	public static final int indexE4 = 28;
	public static final int indexF0 = 36;
	public static final int indexF1 = 9;
	public static final int indexF2 = 0;
	public static final int indexF4 = 29;
	/**
	 * The single-letter names form runs that start at 0. indexG to indexR count 0 to 11, indexV to
	 * indexZ count 0 to 4, indexl to indexs count 0 to 7, and indexv and indexw are 0 and 1.
	 */
	public static final int indexG = 0;
	/**
	 * Holds 38 and skips 37, so indexG0 to indexI0 are 38 to 40 rather than following indexF0's 36
	 * by one.
	 */
	public static final int indexG0 = 38;
	public static final int indexG1 = 10;
	public static final int indexG2 = 1;
	public static final int indexG4 = 30;
	public static final int indexH = 1;
	public static final int indexH0 = 39;
	public static final int indexH1 = 11;
	public static final int indexH4 = 31;
	public static final int indexI = 2;
	public static final int indexI0 = 40;
	public static final int indexI1 = 12;
	public static final int indexI2 = 0;
	public static final int indexI4 = 32;
	public static final int indexJ = 3;
	public static final int indexJ1 = 15;
	public static final int indexJ2 = 1;
	public static final int indexJ4 = 33;
	public static final int indexK = 4;
	/**
	 * indexK0 to indexQ0 count 0 to 6, and indexS0 to indexZ0 start again at 0 and reach 7, while
	 * indexa0 starts at 5. The suffix 0 alone therefore does not mark a single run.
	 */
	public static final int indexK0 = 0;
	public static final int indexK1 = 16;
	public static final int indexK4 = 34;
	public static final int indexL = 5;
	public static final int indexL0 = 1;
	public static final int indexL2 = 0;
	public static final int indexL4 = 35;
	public static final int indexM = 6;
	public static final int indexM0 = 2;
	public static final int indexM1 = 0;
	public static final int indexM2 = 1;
	/**
	 * indexM3 to indexW3 count 0 to 10, then indexX3 is 12 and indexY3 is 14, skipping 11 and 13.
	 */
	public static final int indexM3 = 0;
	public static final int indexM4 = 36;
	public static final int indexN = 7;
	public static final int indexN0 = 3;
	public static final int indexN3 = 1;
	public static final int indexN4 = 37;
	public static final int indexO = 8;
	public static final int indexO0 = 4;
	public static final int indexO1 = 0;
	public static final int indexO2 = 0;
	public static final int indexO3 = 2;
	public static final int indexO4 = 38;
	public static final int indexP = 9;
	public static final int indexP0 = 5;
	public static final int indexP1 = 1;
	public static final int indexP2 = 1;
	public static final int indexP3 = 3;
	public static final int indexP4 = 39;
	public static final int indexQ = 10;
	public static final int indexQ0 = 6;
	public static final int indexQ3 = 4;
	public static final int indexQ4 = 40;
	public static final int indexR = 11;
	public static final int indexR2 = 0;
	public static final int indexR3 = 5;
	public static final int indexR4 = 41;
	public static final int indexS0 = 0;
	public static final int indexS2 = 1;
	public static final int indexS3 = 6;
	public static final int indexS4 = 42;
	public static final int indexT0 = 1;
	public static final int indexT1 = 0;
	public static final int indexT2 = 2;
	public static final int indexT3 = 7;
	public static final int indexT4 = 43;
	public static final int indexU0 = 2;
	public static final int indexU1 = 1;
	public static final int indexU3 = 8;
	public static final int indexU4 = 44;
	public static final int indexV = 0;
	public static final int indexV0 = 3;
	public static final int indexV1 = 2;
	public static final int indexV3 = 9;
	public static final int indexV4 = 45;
	public static final int indexW = 1;
	public static final int indexW0 = 4;
	public static final int indexW3 = 10;
	public static final int indexW4 = 46;
	public static final int indexX = 2;
	public static final int indexX0 = 5;
	public static final int indexX3 = 12;
	public static final int indexX4 = 47;
	public static final int indexY = 3;
	public static final int indexY0 = 6;
	public static final int indexY3 = 14;
	public static final int indexY4 = 48;
	public static final int indexZ = 4;
	public static final int indexZ0 = 7;
	public static final int indexZ4 = 49;
	public static final int indexa0 = 5;
	/**
	 * indexa1 to indexi1 count 8 to 16. So indexi1 and indexK1 both hold 16, and indexf1 and
	 * indexg1 take the 13 and 14 that the uppercase run skips.
	 */
	public static final int indexa1 = 8;
	/**
	 * Holds 0, the same as indexc4. indexc4 to indexz4 rise from 0 to 23, and indexA4 to indexZ4
	 * continue from 24 to 49.
	 */
	public static final int indexa4 = 0;
	/**
	 * indexa5 and indexb5 follow on at 50 and 51. Then indexc5 jumps to 54 and indexc5 to indexj5
	 * climb to 61, so 52 and 53 are skipped.
	 */
	public static final int indexa5 = 50;
	public static final int indexb0 = 6;
	public static final int indexb1 = 9;
	public static final int indexb5 = 51;
	public static final int indexc0 = 7;
	public static final int indexc1 = 10;
	public static final int indexc4 = 0;
	public static final int indexc5 = 54;
	public static final int indexd0 = 8;
	public static final int indexd1 = 11;
	public static final int indexd4 = 1;
	public static final int indexd5 = 55;
	public static final int indexe0 = 9;
	public static final int indexe1 = 12;
	public static final int indexe4 = 2;
	public static final int indexe5 = 56;
	public static final int indexf0 = 10;
	public static final int indexf1 = 13;
	public static final int indexf2 = 0;
	public static final int indexf3 = 0;
	public static final int indexf4 = 3;
	public static final int indexf5 = 57;
	public static final int indexg0 = 11;
	public static final int indexg1 = 14;
	public static final int indexg4 = 4;
	public static final int indexg5 = 58;
	public static final int indexh0 = 12;
	public static final int indexh1 = 15;
	/**
	 * indexh2 to indexx2 count 0 to 16, then indexy2 is 19 and indexz2 is 20, skipping 17 and 18.
	 * Separately, indexF2 and indexG2, indexI2 and indexJ2, and indexL2 and indexM2 are each 0 and
	 * 1.
	 */
	public static final int indexh2 = 0;
	public static final int indexh4 = 5;
	public static final int indexh5 = 59;
	public static final int indexi0 = 13;
	public static final int indexi1 = 16;
	public static final int indexi2 = 1;
	/**
	 * indexi3 to indexr3 count 0 to 9, and indexw3 to indexz3 count 0 to 3 again.
	 */
	public static final int indexi3 = 0;
	public static final int indexi4 = 6;
	public static final int indexi5 = 60;
	public static final int indexj0 = 14;
	public static final int indexj2 = 2;
	public static final int indexj3 = 1;
	public static final int indexj4 = 7;
	public static final int indexj5 = 61;
	public static final int indexk0 = 15;
	public static final int indexk1 = 0;
	public static final int indexk2 = 3;
	public static final int indexk3 = 2;
	public static final int indexk4 = 8;
	public static final int indexl = 0;
	public static final int indexl0 = 16;
	public static final int indexl1 = 1;
	public static final int indexl2 = 4;
	public static final int indexl3 = 3;
	public static final int indexl4 = 9;
	/**
	 * indexl5, indexm5 and indexn5 are 0, 1 and 2. They stand apart from the 50-to-61 run of
	 * indexa5 to indexj5.
	 */
	public static final int indexl5 = 0;
	public static final int indexm = 1;
	public static final int indexm0 = 17;
	public static final int indexm2 = 5;
	public static final int indexm3 = 4;
	public static final int indexm4 = 10;
	public static final int indexm5 = 1;
	public static final int indexn = 2;
	public static final int indexn0 = 18;
	public static final int indexn2 = 6;
	public static final int indexn3 = 5;
	public static final int indexn4 = 11;
	public static final int indexn5 = 2;
	public static final int indexo = 3;
	public static final int indexo0 = 19;
	public static final int indexo2 = 7;
	public static final int indexo3 = 6;
	public static final int indexo4 = 12;
	public static final int indexp = 4;
	public static final int indexp0 = 20;
	public static final int indexp2 = 8;
	public static final int indexp3 = 7;
	public static final int indexp4 = 13;
	public static final int indexq = 5;
	public static final int indexq0 = 21;
	public static final int indexq2 = 9;
	public static final int indexq3 = 8;
	public static final int indexq4 = 14;
	public static final int indexr = 6;
	public static final int indexr0 = 22;
	public static final int indexr2 = 10;
	public static final int indexr3 = 9;
	public static final int indexr4 = 15;
	public static final int indexs = 7;
	public static final int indexs0 = 23;
	public static final int indexs2 = 11;
	public static final int indexs4 = 16;
	public static final int indext0 = 24;
	/**
	 * indext1 and indexu1 are 0 and 1, and indexw1 to indexz1 are 0 to 3. Like indexk1 and
	 * indexl1, indexM1, indexO1 and indexP1, and indexT1 to indexV1, each of these short runs
	 * starts from 0.
	 */
	public static final int indext1 = 0;
	public static final int indext2 = 12;
	public static final int indext4 = 17;
	public static final int indexu0 = 25;
	public static final int indexu1 = 1;
	public static final int indexu2 = 13;
	public static final int indexu4 = 18;
	public static final int indexv = 0;
	public static final int indexv0 = 26;
	public static final int indexv2 = 14;
	public static final int indexv4 = 19;
	public static final int indexw = 1;
	public static final int indexw0 = 27;
	public static final int indexw1 = 0;
	public static final int indexw2 = 15;
	public static final int indexw3 = 0;
	public static final int indexw4 = 20;
	public static final int indexx0 = 28;
	public static final int indexx1 = 1;
	public static final int indexx2 = 16;
	public static final int indexx3 = 1;
	public static final int indexx4 = 21;
	public static final int indexy0 = 29;
	public static final int indexy1 = 2;
	public static final int indexy2 = 19;
	public static final int indexy3 = 2;
	public static final int indexy4 = 22;
	public static final int indexz0 = 30;
	public static final int indexz1 = 3;
	public static final int indexz2 = 20;
	public static final int indexz3 = 3;
	public static final int indexz4 = 23;

}
