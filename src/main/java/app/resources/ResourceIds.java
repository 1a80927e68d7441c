/*
 * Holds two kinds of static lookup data: int arrays of attribute ids, and int positions that each
 * pick one entry out of such an array. There are no methods. The only control flow is the class's
 * static initialization, which assigns every field in the order it is declared, so the two aliases
 * at the end find their arrays already built. Every field is public and static, so all code that
 * touches the class shares the same arrays and values. An index means something only together with
 * the array it was made for, because one id can sit at different positions in different arrays,
 * and the same number recurs among unrelated index fields.
 */
package app.resources;

// Styleable attribute id arrays and the attribute indices into them.
public abstract class ResourceIds {
    /**
     * Index fields are declared in string order of their names, not numeric order. attrIndex1 is
     * followed by attrIndex10 and attrIndex100 through attrIndex109 before attrIndex11 appears,
     * and attrIndex2 comes only after attrIndex199, so search by the full name. Each value is a
     * zero-based position. attrIndex1 = 6 therefore selects the seventh entry of whatever array it
     * is read with, and it stays in range only for arrays of length 7 or more.
     */
    public static int attrIndex1 = 6;
    /**
     * Equal values do not link fields. attrIndex10, attrIndex102 and attrIndex124 all hold 19, yet
     * each is a separate variable with nothing in this class tying them together. When the array
     * behind one of them changes, adjust that field alone, because the others may be read against
     * arrays where position 19 holds a different id, or where it does not exist.
     */
    public static int attrIndex10 = 19;
    /**
     * These fields are not final, so they are not compile-time constants. Every read fetches the
     * current value from the class at run time. The first such read triggers static initialization
     * of the whole class, which builds every array declared below, not only the one the caller
     * needs.
     */
    public static int attrIndex100 = 16;
    /**
     * Indexing with 70 needs an array of at least 71 entries. attrIndex110 = 71, attrIndex118 = 72
     * and attrIndex125 = 73, the largest value here, need 72, 73 and 74. Applied to a short array
     * such as styleable10, whose four entries stop at position 3, any of them throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int attrIndex101 = 70;
    public static int attrIndex102 = 19;
    /**
     * Zero selects the first entry, so it is in range for any non-empty array. It still fails on
     * styleable4 and styleable14, which are empty and have no valid position at all.
     */
    public static int attrIndex103 = 0;
    /**
     * Values that are not constant expressions cannot serve as case labels. Code that branches on
     * one of these indices therefore has to compare with if-statements, or copy the number as a
     * literal that then no longer follows this field.
     */
    public static int attrIndex104 = 2;
    public static int attrIndex105 = 0;
    public static int attrIndex106 = 8;
    public static int attrIndex107 = 9;
    public static int attrIndex108 = 9;
    public static int attrIndex109 = 17;
    public static int attrIndex11 = 41;
    public static int attrIndex110 = 71;
    public static int attrIndex111 = 20;
    public static int attrIndex112 = 1;
    public static int attrIndex113 = 1;
    public static int attrIndex114 = 9;
    public static int attrIndex115 = 10;
    public static int attrIndex116 = 10;
    public static int attrIndex117 = 18;
    public static int attrIndex118 = 72;
    public static int attrIndex119 = 21;
    public static int attrIndex12 = 8;
    public static int attrIndex120 = 2;
    public static int attrIndex121 = 2;
    public static int attrIndex122 = 11;
    public static int attrIndex123 = 11;
    public static int attrIndex124 = 19;
    public static int attrIndex125 = 73;
    public static int attrIndex126 = 22;
    public static int attrIndex127 = 3;
    public static int attrIndex128 = 3;
    public static int attrIndex129 = 0;
    public static int attrIndex13 = 2;
    public static int attrIndex130 = 12;
    public static int attrIndex131 = 12;
    public static int attrIndex132 = 20;
    public static int attrIndex133 = 23;
    public static int attrIndex134 = 4;
    public static int attrIndex135 = 4;
    public static int attrIndex136 = 1;
    public static int attrIndex137 = 13;
    public static int attrIndex138 = 13;
    public static int attrIndex139 = 21;
    public static int attrIndex14 = 4;
    public static int attrIndex140 = 0;
    public static int attrIndex141 = 24;
    public static int attrIndex142 = 5;
    public static int attrIndex143 = 5;
    public static int attrIndex144 = 2;
    public static int attrIndex145 = 14;
    public static int attrIndex146 = 14;
    public static int attrIndex147 = 22;
    public static int attrIndex148 = 1;
    public static int attrIndex149 = 25;
    public static int attrIndex15 = 0;
    public static int attrIndex150 = 6;
    public static int attrIndex151 = 6;
    public static int attrIndex152 = 3;
    public static int attrIndex153 = 15;
    public static int attrIndex154 = 15;
    public static int attrIndex155 = 23;
    public static int attrIndex156 = 2;
    public static int attrIndex157 = 26;
    public static int attrIndex158 = 7;
    public static int attrIndex159 = 4;
    public static int attrIndex16 = 5;
    public static int attrIndex160 = 16;
    public static int attrIndex161 = 16;
    public static int attrIndex162 = 24;
    public static int attrIndex163 = 8;
    public static int attrIndex164 = 0;
    public static int attrIndex165 = 5;
    public static int attrIndex166 = 17;
    public static int attrIndex167 = 17;
    public static int attrIndex168 = 25;
    public static int attrIndex169 = 1;
    public static int attrIndex17 = 57;
    public static int attrIndex170 = 9;
    public static int attrIndex171 = 1;
    public static int attrIndex172 = 6;
    public static int attrIndex173 = 18;
    public static int attrIndex174 = 18;
    public static int attrIndex175 = 26;
    public static int attrIndex176 = 0;
    public static int attrIndex177 = 2;
    public static int attrIndex178 = 10;
    public static int attrIndex179 = 2;
    public static int attrIndex18 = 8;
    public static int attrIndex180 = 7;
    public static int attrIndex181 = 19;
    public static int attrIndex182 = 19;
    public static int attrIndex183 = 27;
    public static int attrIndex184 = 1;
    public static int attrIndex185 = 3;
    public static int attrIndex186 = 11;
    public static int attrIndex187 = 3;
    public static int attrIndex188 = 11;
    public static int attrIndex189 = 20;
    public static int attrIndex19 = 20;
    public static int attrIndex190 = 20;
    public static int attrIndex191 = 28;
    public static int attrIndex192 = 2;
    public static int attrIndex193 = 4;
    public static int attrIndex194 = 12;
    public static int attrIndex195 = 4;
    public static int attrIndex196 = 12;
    public static int attrIndex197 = 21;
    public static int attrIndex198 = 21;
    public static int attrIndex199 = 29;
    /**
     * attrIndex2 lands here, after attrIndex199, because of the name ordering. A maintainer
     * looking for a low-numbered field in the first rows will not find it there.
     */
    public static int attrIndex2 = 18;
    public static int attrIndex20 = 9;
    public static int attrIndex200 = 3;
    public static int attrIndex201 = 5;
    public static int attrIndex202 = 13;
    public static int attrIndex203 = 5;
    public static int attrIndex204 = 22;
    public static int attrIndex205 = 22;
    public static int attrIndex206 = 30;
    public static int attrIndex207 = 4;
    public static int attrIndex208 = 6;
    public static int attrIndex209 = 14;
    public static int attrIndex21 = 5;
    public static int attrIndex210 = 6;
    public static int attrIndex211 = 0;
    public static int attrIndex212 = 23;
    public static int attrIndex213 = 23;
    public static int attrIndex214 = 31;
    public static int attrIndex215 = 5;
    public static int attrIndex216 = 7;
    public static int attrIndex217 = 15;
    public static int attrIndex218 = 7;
    public static int attrIndex219 = 1;
    public static int attrIndex22 = 6;
    public static int attrIndex220 = 0;
    public static int attrIndex221 = 24;
    public static int attrIndex222 = 24;
    public static int attrIndex223 = 32;
    public static int attrIndex224 = 6;
    public static int attrIndex225 = 8;
    public static int attrIndex226 = 16;
    public static int attrIndex227 = 0;
    public static int attrIndex228 = 8;
    public static int attrIndex229 = 2;
    public static int attrIndex23 = 58;
    public static int attrIndex230 = 25;
    public static int attrIndex231 = 25;
    public static int attrIndex232 = 33;
    public static int attrIndex233 = 7;
    public static int attrIndex234 = 9;
    public static int attrIndex235 = 17;
    public static int attrIndex236 = 1;
    public static int attrIndex237 = 9;
    public static int attrIndex238 = 3;
    public static int attrIndex239 = 26;
    public static int attrIndex24 = 9;
    public static int attrIndex240 = 26;
    public static int attrIndex241 = 34;
    public static int attrIndex242 = 8;
    public static int attrIndex243 = 18;
    public static int attrIndex244 = 10;
    public static int attrIndex245 = 4;
    public static int attrIndex246 = 27;
    public static int attrIndex247 = 35;
    public static int attrIndex248 = 19;
    public static int attrIndex249 = 11;
    public static int attrIndex25 = 21;
    public static int attrIndex250 = 6;
    public static int attrIndex251 = 0;
    public static int attrIndex252 = 28;
    public static int attrIndex253 = 0;
    public static int attrIndex254 = 36;
    public static int attrIndex255 = 20;
    public static int attrIndex256 = 0;
    public static int attrIndex257 = 12;
    public static int attrIndex258 = 7;
    public static int attrIndex259 = 29;
    public static int attrIndex26 = 10;
    public static int attrIndex260 = 1;
    public static int attrIndex261 = 37;
    public static int attrIndex262 = 0;
    public static int attrIndex263 = 21;
    public static int attrIndex264 = 13;
    public static int attrIndex265 = 8;
    public static int attrIndex266 = 2;
    public static int attrIndex267 = 38;
    public static int attrIndex268 = 1;
    public static int attrIndex269 = 22;
    public static int attrIndex27 = 6;
    public static int attrIndex270 = 14;
    public static int attrIndex271 = 9;
    public static int attrIndex272 = 0;
    public static int attrIndex273 = 3;
    public static int attrIndex274 = 39;
    public static int attrIndex275 = 2;
    public static int attrIndex276 = 23;
    public static int attrIndex277 = 15;
    public static int attrIndex278 = 10;
    public static int attrIndex279 = 0;
    public static int attrIndex28 = 7;
    public static int attrIndex280 = 4;
    public static int attrIndex281 = 40;
    public static int attrIndex282 = 3;
    public static int attrIndex283 = 24;
    public static int attrIndex284 = 16;
    public static int attrIndex285 = 1;
    public static int attrIndex286 = 5;
    public static int attrIndex287 = 41;
    public static int attrIndex288 = 4;
    public static int attrIndex289 = 25;
    public static int attrIndex29 = 59;
    public static int attrIndex290 = 0;
    public static int attrIndex291 = 19;
    public static int attrIndex292 = 2;
    public static int attrIndex293 = 6;
    public static int attrIndex294 = 42;
    public static int attrIndex295 = 5;
    public static int attrIndex296 = 26;
    public static int attrIndex297 = 1;
    public static int attrIndex298 = 20;
    public static int attrIndex299 = 0;
    /**
     * attrIndex3 follows attrIndex299 for the same reason. attrIndex4 and attrIndex5 likewise sit
     * after attrIndex39 and attrIndex49 further down. The value 40 is a position and needs an
     * array of at least 41 entries.
     */
    public static int attrIndex3 = 40;
    public static int attrIndex30 = 10;
    public static int attrIndex300 = 3;
    public static int attrIndex301 = 7;
    public static int attrIndex302 = 43;
    public static int attrIndex303 = 6;
    public static int attrIndex304 = 27;
    public static int attrIndex305 = 2;
    public static int attrIndex306 = 21;
    public static int attrIndex307 = 0;
    public static int attrIndex308 = 1;
    public static int attrIndex309 = 4;
    public static int attrIndex31 = 23;
    public static int attrIndex310 = 8;
    public static int attrIndex311 = 44;
    public static int attrIndex312 = 7;
    public static int attrIndex313 = 28;
    public static int attrIndex314 = 1;
    public static int attrIndex315 = 2;
    public static int attrIndex316 = 5;
    public static int attrIndex317 = 9;
    public static int attrIndex318 = 45;
    public static int attrIndex319 = 8;
    /**
     * Several unrelated fields, attrIndex32, attrIndex33 and attrIndex34 among them, all hold 0.
     * Each of them selects the first entry of its own array, whatever id that array stores first.
     */
    public static int attrIndex32 = 0;
    public static int attrIndex320 = 29;
    public static int attrIndex321 = 0;
    public static int attrIndex322 = 3;
    public static int attrIndex323 = 6;
    public static int attrIndex324 = 10;
    public static int attrIndex325 = 46;
    public static int attrIndex326 = 9;
    public static int attrIndex327 = 30;
    public static int attrIndex328 = 1;
    public static int attrIndex329 = 0;
    public static int attrIndex33 = 0;
    public static int attrIndex330 = 4;
    public static int attrIndex331 = 7;
    public static int attrIndex332 = 12;
    public static int attrIndex333 = 47;
    public static int attrIndex334 = 10;
    public static int attrIndex335 = 31;
    public static int attrIndex336 = 2;
    public static int attrIndex337 = 1;
    public static int attrIndex338 = 5;
    public static int attrIndex339 = 8;
    public static int attrIndex34 = 0;
    public static int attrIndex340 = 14;
    public static int attrIndex341 = 48;
    public static int attrIndex342 = 11;
    public static int attrIndex343 = 32;
    public static int attrIndex344 = 3;
    public static int attrIndex345 = 6;
    public static int attrIndex346 = 9;
    public static int attrIndex347 = 49;
    public static int attrIndex348 = 0;
    public static int attrIndex349 = 12;
    public static int attrIndex35 = 8;
    public static int attrIndex350 = 33;
    public static int attrIndex351 = 7;
    public static int attrIndex352 = 0;
    public static int attrIndex353 = 50;
    public static int attrIndex354 = 1;
    public static int attrIndex355 = 13;
    public static int attrIndex356 = 34;
    public static int attrIndex357 = 1;
    public static int attrIndex358 = 0;
    public static int attrIndex359 = 8;
    public static int attrIndex36 = 60;
    public static int attrIndex360 = 51;
    public static int attrIndex361 = 2;
    public static int attrIndex362 = 14;
    public static int attrIndex363 = 35;
    public static int attrIndex364 = 2;
    public static int attrIndex365 = 1;
    public static int attrIndex366 = 9;
    public static int attrIndex367 = 0;
    public static int attrIndex368 = 52;
    public static int attrIndex369 = 3;
    public static int attrIndex37 = 11;
    public static int attrIndex370 = 15;
    public static int attrIndex371 = 36;
    public static int attrIndex372 = 3;
    public static int attrIndex373 = 2;
    public static int attrIndex374 = 1;
    public static int attrIndex375 = 53;
    public static int attrIndex376 = 4;
    public static int attrIndex377 = 16;
    public static int attrIndex378 = 37;
    public static int attrIndex379 = 4;
    public static int attrIndex38 = 1;
    public static int attrIndex380 = 2;
    public static int attrIndex381 = 54;
    public static int attrIndex382 = 5;
    public static int attrIndex383 = 17;
    public static int attrIndex384 = 39;
    public static int attrIndex385 = 5;
    public static int attrIndex386 = 0;
    public static int attrIndex387 = 2;
    public static int attrIndex388 = 3;
    public static int attrIndex389 = 55;
    public static int attrIndex39 = 0;
    /**
     * attrIndex4 = 7 selects the eighth entry. It is placed after attrIndex39 and before
     * attrIndex40 purely by name order.
     */
    public static int attrIndex4 = 7;
    public static int attrIndex40 = 1;
    public static int attrIndex41 = 0;
    public static int attrIndex42 = 1;
    public static int attrIndex43 = 9;
    public static int attrIndex44 = 61;
    public static int attrIndex45 = 12;
    public static int attrIndex46 = 2;
    public static int attrIndex47 = 0;
    public static int attrIndex48 = 1;
    public static int attrIndex49 = 2;
    /**
     * attrIndex5 = 1 is in range for any array with two or more entries. It fails on single-entry
     * arrays such as styleable106 and styleable125, where only position 0 exists.
     */
    public static int attrIndex5 = 1;
    public static int attrIndex50 = 2;
    public static int attrIndex51 = 2;
    public static int attrIndex52 = 10;
    public static int attrIndex53 = 64;
    public static int attrIndex54 = 13;
    public static int attrIndex55 = 1;
    public static int attrIndex56 = 2;
    public static int attrIndex57 = 3;
    public static int attrIndex58 = 3;
    public static int attrIndex59 = 3;
    public static int attrIndex6 = 3;
    public static int attrIndex60 = 11;
    public static int attrIndex61 = 65;
    public static int attrIndex62 = 14;
    public static int attrIndex63 = 3;
    public static int attrIndex64 = 0;
    public static int attrIndex65 = 2;
    public static int attrIndex66 = 3;
    public static int attrIndex67 = 4;
    public static int attrIndex68 = 4;
    public static int attrIndex69 = 4;
    public static int attrIndex7 = 4;
    public static int attrIndex70 = 12;
    public static int attrIndex71 = 66;
    public static int attrIndex72 = 15;
    public static int attrIndex73 = 1;
    public static int attrIndex74 = 3;
    public static int attrIndex75 = 4;
    public static int attrIndex76 = 5;
    public static int attrIndex77 = 5;
    public static int attrIndex78 = 13;
    public static int attrIndex79 = 67;
    public static int attrIndex8 = 56;
    public static int attrIndex80 = 16;
    public static int attrIndex81 = 0;
    public static int attrIndex82 = 4;
    public static int attrIndex83 = 5;
    public static int attrIndex84 = 6;
    public static int attrIndex85 = 6;
    public static int attrIndex86 = 14;
    public static int attrIndex87 = 68;
    public static int attrIndex88 = 17;
    public static int attrIndex89 = 0;
    public static int attrIndex9 = 7;
    public static int attrIndex90 = 6;
    public static int attrIndex91 = 7;
    public static int attrIndex92 = 7;
    public static int attrIndex93 = 15;
    public static int attrIndex94 = 69;
    public static int attrIndex95 = 18;
    public static int attrIndex96 = 1;
    public static int attrIndex97 = 7;
    public static int attrIndex98 = 8;
    public static int attrIndex99 = 8;
    /**
     * styleable1 holds 29 ids, so positions 0 to 28 are valid. Its ids rise from first to last.
     * Inserting an id shifts every later entry up by one, so each index read against this array at
     * or past the insertion point must grow by one. For example, an insertion before position 12
     * moves 2130969032 from 12 to 13.
     */
    public static int[] styleable1 = new int[]{2130968655, 2130968662, 2130968663, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 2130968922, 2130968964, 2130968994, 2130968995, 2130969032, 2130969173, 2130969181, 2130969187, 2130969188, 2130969192, 2130969214, 2130969245, 2130969372, 2130969517, 2130969575, 2130969598, 2130969599, 2130969735, 2130969739, 2130969887, 2130969902};
    /**
     * styleable10 has four entries, at positions 0 to 3. Its first id, 16843161, is also the only
     * entry of styleable125 and the second entry of styleable9. The same id is therefore reached
     * with index 0 in two arrays and index 1 in the third.
     */
    public static int[] styleable10 = new int[]{16843161, 16843849, 16843850, 16843851};
    /**
     * Here 2130969032 sits at position 2. The same id is at position 12 in styleable1 and position
     * 8 in styleable102, and it is the sole entry of styleable47. An index computed for it in one
     * array cannot be reused with another.
     */
    public static int[] styleable100 = new int[]{2130968614, 2130968664, 2130969032, 2130969235, 2130969236, 2130969241, 2130969242, 2130969246, 2130969247, 2130969248, 2130969260, 2130969261, 2130969262, 2130969263, 2130969272, 2130969438};
    public static int[] styleable101 = new int[]{2130969172, 2130969244, 2130969440, 2130969540, 2130969545, 2130969547, 2130969650, 2130969658};
    /**
     * styleable102 has 36 entries: four of the smaller ids first, then 32 larger ones, so valid
     * positions run from 0 to 35. Indices of 36 or more, including the 70-to-73 group, would throw
     * if read against it.
     */
    public static int[] styleable102 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968712, 2130968998, 2130968999, 2130969020, 2130969032, 2130969172, 2130969236, 2130969238, 2130969240, 2130969241, 2130969242, 2130969243, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969259, 2130969261, 2130969263, 2130969264, 2130969438, 2130969650, 2130969658, 2130969730, 2130969731, 2130969732, 2130969733, 2130969913};
    /**
     * Two entries, so only indices 0 and 1 are in range.
     */
    public static int[] styleable103 = new int[]{2130968815, 2130969785};
    public static int[] styleable104 = new int[]{2130968645, 2130969005, 2130969006, 2130969007, 2130969352, 2130969427, 2130969435, 2130969512, 2130969521, 2130969534, 2130969624, 2130969700, 2130969701, 2130969702, 2130969703, 2130969704, 2130969914, 2130969915, 2130969917};
    public static int[] styleable105 = new int[]{16843126, 16843465, 2130969537};
    /**
     * A one-entry array. Only index 0 reads from it, and that returns 2130969715.
     */
    public static int[] styleable106 = new int[]{2130969715};
    public static int[] styleable107 = new int[]{16842972, 16843551, 2130969319, 2130969507, 2130969961};
    /**
     * Its only id, 2130969408, also appears at position 1 of styleable34. A zero index for this
     * array selects that id, but a zero index read against styleable34 selects 2130968817 instead.
     */
    public static int[] styleable108 = new int[]{2130969408};
    public static int[] styleable109 = new int[]{2130969445, 2130969952};
    public static int[] styleable11 = new int[]{16842964, 16843919, 16844096, 2130969032, 2130969064, 2130969349, 2130969350, 2130969351, 2130969725};
    public static int[] styleable110 = new int[]{2130969539, 2130969546};
    public static int[] styleable111 = new int[]{16842948, 16842987, 16842993, 2130969094, 2130969095, 2130969096, 2130969107, 2130969108, 2130969279, 2130969622, 2130969691, 2130969706};
    public static int[] styleable112 = new int[]{2130969223};
    public static int[] styleable113 = new int[]{2130968694};
    public static int[] styleable114 = new int[]{16842804, 16843087, 16843088, 2130968664, 2130968974, 2130968976, 2130969032, 2130969162, 2130969180, 2130969516, 2130969727, 2130969728, 2130969886};
    public static int[] styleable115 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968634, 2130968635, 2130968647, 2130968654, 2130968664, 2130968820, 2130968904, 2130968975, 2130969168, 2130969172, 2130969180, 2130969201, 2130969276, 2130969603, 2130969604, 2130969633, 2130969634, 2130969635, 2130969734, 2130969743, 2130969949, 2130969962};
    public static int[] styleable116 = new int[]{2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130968941, 2130968942, 2130968943, 2130968944, 2130968945};
    public static int[] styleable117 = new int[]{2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929, 2130969650, 2130969658, 2130969727, 2130969728};
    public static int[] styleable118 = new int[]{16843039, 16843040, 16843840, 2130968664, 2130968689, 2130968934, 2130969650, 2130969658};
    public static int[] styleable119 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969170, 2130969171, 2130969270, 2130969271, 2130969446, 2130969860, 2130969861, 2130969862, 2130969867, 2130969868, 2130969869, 2130969873, 2130969874, 2130969875, 2130969876, 2130969877, 2130969881, 2130969882, 2130969883, 2130969919, 2130969920, 2130969921, 2130969926, 2130969927, 2130969928};
    public static int[] styleable12 = new int[]{2130969716, 2130969717, 2130969721, 2130969722};
    public static int[] styleable120 = new int[]{2130969687, 2130969688, 2130969689};
    public static int[] styleable121 = new int[]{16843039, 2130968612, 2130968637, 2130968661, 2130968664, 2130968665, 2130969032, 2130969428, 2130969650, 2130969658};
    public static int[] styleable122 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969575};
    public static int[] styleable123 = new int[]{16842960, 2130968914};
    /**
     * styleable124 has exactly the same six ids, in the same order, as styleable8, but it is a
     * separate array object. The two compare unequal with ==, and equal with
     * java.util.Arrays.equals. Writing into one leaves the other unchanged.
     */
    public static int[] styleable124 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * A single entry equal to the first entry of styleable10. Index 0 gives 16843161 from either
     * array, while index 1 is valid only for styleable10.
     */
    public static int[] styleable125 = new int[]{16843161};
    public static int[] styleable126 = new int[]{2130968977};
    public static int[] styleable127 = new int[]{16843044, 16843045, 16843074, 2130969672, 2130969699, 2130969748, 2130969749, 2130969753, 2130969870, 2130969871, 2130969872, 2130969918, 2130969930, 2130969931};
    public static int[] styleable128 = new int[]{2130969950};
    public static int[] styleable129 = new int[]{16842754, 16842994, 16843087};
    public static int[] styleable13 = new int[]{2130969345, 2130969346, 2130969347};
    public static int[] styleable130 = new int[]{2130969756, 2130969757, 2130969758, 2130969759, 2130969760, 2130969761, 2130969762, 2130969763, 2130969764, 2130969765, 2130969766, 2130969767, 2130969768, 2130969769, 2130969770, 2130969771, 2130969772, 2130969773, 2130969774, 2130969775, 2130969776, 2130969777, 2130969779, 2130969780, 2130969782, 2130969783, 2130969784};
    public static int[] styleable131 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969149, 2130969159, 2130969789, 2130969846};
    public static int[] styleable132 = new int[]{2130969841};
    public static int[] styleable133 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727, 2130968946, 2130968947, 2130968948, 2130968949, 2130968950, 2130968951, 2130968955, 2130968956, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969061, 2130969062, 2130969065, 2130969174, 2130969175, 2130969176, 2130969177, 2130969183, 2130969184, 2130969185, 2130969186, 2130969553, 2130969554, 2130969555, 2130969556, 2130969557, 2130969568, 2130969569, 2130969570, 2130969588, 2130969589, 2130969590, 2130969650, 2130969658, 2130969708, 2130969709, 2130969710, 2130969711, 2130969712, 2130969713, 2130969714, 2130969740, 2130969741, 2130969742};
    public static int[] styleable134 = new int[]{16842804, 2130969048, 2130969049};
    public static int[] styleable135 = new int[]{16842927, 16843072, 2130968735, 2130968828, 2130968829, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 2130968922, 2130969372, 2130969374, 2130969429, 2130969438, 2130969514, 2130969515, 2130969575, 2130969735, 2130969737, 2130969738, 2130969887, 2130969891, 2130969892, 2130969893, 2130969894, 2130969895, 2130969896, 2130969899, 2130969900};
    public static int[] styleable136 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968664, 2130969668};
    public static int[] styleable137 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969932};
    public static int[] styleable138 = new int[]{16842960, 2130968653, 2130968910, 2130968911, 2130969026, 2130969278, 2130969504, 2130969558, 2130969707, 2130969933, 2130969935};
    public static int[] styleable139 = new int[]{2130968914, 2130969616, 2130969617, 2130969618, 2130969619};
    /**
     * Empty array. Its length is 0, a loop over it runs no iterations, and any index at all,
     * including 0, throws ArrayIndexOutOfBoundsException.
     */
    public static int[] styleable14 = new int[0];
    public static int[] styleable140 = new int[]{16842752, 16842970, 2130969541, 2130969544, 2130969857};
    public static int[] styleable141 = new int[]{16842964, 2130968664, 2130968665};
    public static int[] styleable142 = new int[]{16842948};
    public static int[] styleable143 = new int[]{16842960, 16842994, 16842995};
    public static int[] styleable15 = new int[]{16843033, 2130969705, 2130969884, 2130969885};
    public static int[] styleable16 = new int[]{16843074, 2130969878, 2130969879, 2130969880};
    public static int[] styleable17 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static int[] styleable18 = new int[]{16842804, 2130968648, 2130968649, 2130968650, 2130968651, 2130968652, 2130969009, 2130969010, 2130969011, 2130969012, 2130969014, 2130969015, 2130969016, 2130969017, 2130969036, 2130969111, 2130969149, 2130969159, 2130969274, 2130969353, 2130969789, 2130969846};
    /**
     * styleable19 is among the longest arrays here, with more than 74 entries. Its first two ids
     * are small values and the rest are large ones, so even the largest index value, 73, is in
     * range for it.
     */
    public static int[] styleable19 = new int[]{16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968616, 2130968621, 2130968622, 2130968623, 2130968624, 2130968646, 2130968710, 2130968729, 2130968730, 2130968731, 2130968732, 2130968733, 2130968742, 2130968743, 2130968773, 2130968784, 2130968840, 2130968841, 2130968842, 2130968844, 2130968845, 2130968846, 2130968847, 2130968873, 2130968875, 2130968899, 2130968932, 2130968983, 2130968988, 2130968989, 2130968997, 2130969002, 2130969023, 2130969024, 2130969028, 2130969029, 2130969031, 2130969187, 2130969206, 2130969356, 2130969357, 2130969358, 2130969359, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969548, 2130969551, 2130969552, 2130969574, 2130969576, 2130969606, 2130969608, 2130969609, 2130969610, 2130969636, 2130969641, 2130969643, 2130969644, 2130969693, 2130969694, 2130969752, 2130969812, 2130969814, 2130969815, 2130969816, 2130969818, 2130969819, 2130969820, 2130969821, 2130969832, 2130969834, 2130969906, 2130969907, 2130969909, 2130969910, 2130969955, 2130969971, 2130969972, 2130969973, 2130969974, 2130969975, 2130969976, 2130969977, 2130969978, 2130969979, 2130969980};
    /**
     * The single id 16842931 is also the first entry of styleable44, styleable69 and styleable102.
     * Index 0 therefore returns the same id from all four arrays, though any higher index differs
     * between them.
     */
    public static int[] styleable2 = new int[]{16842931};
    public static int[] styleable20 = new int[]{2130968644, 2130968656, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130969189, 2130969190, 2130969273, 2130969430, 2130969434, 2130969524, 2130969527, 2130969953, 2130969954};
    public static int[] styleable21 = new int[]{16843065, 2130969178, 2130969215, 2130969220, 2130969444, 2130969664, 2130969666, 2130969919, 2130969922, 2130969929};
    public static int[] styleable22 = new int[]{2130968618, 2130968664, 2130969032, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969182, 2130969439, 2130969516, 2130969540, 2130969542, 2130969543, 2130969620};
    public static int[] styleable23 = new int[]{16843072, 2130968905, 2130969239, 2130969650, 2130969658};
    public static int[] styleable24 = new int[]{16843039, 16843040, 16843840, 2130968664, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968695, 2130968696, 2130968697, 2130968698, 2130969167, 2130969377, 2130969378, 2130969379, 2130969540, 2130969542, 2130969543, 2130969547, 2130969650, 2130969658, 2130969663};
    public static int[] styleable25 = new int[]{2130968628};
    public static int[] styleable26 = new int[]{2130969605, 2130969661};
    public static int[] styleable27 = new int[]{16843071, 16843072, 2130968747, 2130968748, 2130968749, 2130968751, 2130968752, 2130968753, 2130968923, 2130968924, 2130968926, 2130968927, 2130968929};
    public static int[] styleable28 = new int[]{2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765};
    public static int[] styleable29 = new int[]{16843016, 2130968770, 2130968771, 2130968772};
    public static int[] styleable3 = new int[]{16843071};
    public static int[] styleable30 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968776, 2130968777, 2130968781, 2130968782, 2130968785, 2130968786, 2130968787, 2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130968800, 2130968801, 2130968802, 2130968804, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130968825, 2130968826, 2130969050, 2130969179, 2130969193, 2130969198, 2130969623, 2130969650, 2130969658, 2130969669, 2130969836, 2130969851};
    public static int[] styleable31 = new int[]{2130968775, 2130968796, 2130968797, 2130968798, 2130969647, 2130969682, 2130969684};
    public static int[] styleable32 = new int[]{2130969216, 2130969218, 2130969219};
    public static int[] styleable33 = new int[]{2130968816, 2130968819};
    public static int[] styleable34 = new int[]{2130968817, 2130969408, 2130969648};
    public static int[] styleable35 = new int[]{2130968831, 2130968832, 2130968833, 2130968930, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969081, 2130969161, 2130969433, 2130969630, 2130969632, 2130969726, 2130969887, 2130969889, 2130969890, 2130969898, 2130969901, 2130969905};
    public static int[] styleable36 = new int[]{2130969283, 2130969284};
    public static int[] styleable37 = new int[]{16843173, 16843551, 16844359, 2130968629, 2130969269};
    public static int[] styleable38 = new int[]{16843015, 2130968734, 2130968744, 2130968745};
    /**
     * The same id occupies different positions across similar arrays. 2130968684 is at position 29
     * here, because 27 small ids and two larger ones come before it. It is at 25 in styleable40
     * and at 9 in styleable67, since those arrays start with 25 and 9 small ids.
     */
    public static int[] styleable39 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968633, 2130968636, 2130968684, 2130968685, 2130968686, 2130968768, 2130968912, 2130968913, 2130969008, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969343, 2130969348, 2130969507, 2130969508, 2130969558, 2130969566, 2130969572, 2130969600, 2130969601, 2130969602, 2130969932, 2130969934, 2130969936, 2130969961};
    /**
     * Also empty, like styleable14. Reading any index from it throws, so it can only be passed
     * around or checked by length.
     */
    public static int[] styleable4 = new int[0];
    public static int[] styleable40 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968684, 2130968685, 2130968686, 2130968768, 2130968808, 2130968809, 2130968810, 2130968811, 2130968812, 2130968909, 2130968912, 2130968913, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969277, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969343, 2130969344, 2130969348};
    public static int[] styleable41 = new int[]{2130968915, 2130969571};
    public static int[] styleable42 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968633, 2130968636, 2130968684, 2130968685, 2130968686, 2130968768, 2130968908, 2130968912, 2130968913, 2130968982, 2130969008, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969327, 2130969328, 2130969329, 2130969330, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969343, 2130969348, 2130969507, 2130969508, 2130969558, 2130969566, 2130969572, 2130969602, 2130969934, 2130969936};
    public static int[] styleable43 = new int[]{2130969268, 2130969724};
    public static int[] styleable44 = new int[]{16842931, 2130969280, 2130969281, 2130969282, 2130969331, 2130969341, 2130969342};
    public static int[] styleable45 = new int[]{2130968643, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968965, 2130968966, 2130968967, 2130969441};
    public static int[] styleable46 = new int[]{2130968641, 2130968642, 2130968683, 2130968839, 2130969013, 2130969166, 2130969692, 2130969859};
    /**
     * Holds only 2130969032, the same id found at position 2 in styleable100 and at 12 in
     * styleable1.
     */
    public static int[] styleable47 = new int[]{2130969032};
    public static int[] styleable48 = new int[]{2130968830, 2130969032, 2130969074, 2130969075, 2130969179, 2130969669, 2130969674};
    public static int[] styleable49 = new int[]{2130968687, 2130968688};
    /**
     * Five of these six ids also appear in styleable1, at other positions. 2130969173 is at 3 here
     * and at 13 there, and 2130969902 is at 5 here and at 28 there.
     */
    public static int[] styleable5 = new int[]{2130968655, 2130968662, 2130968827, 2130969173, 2130969739, 2130969902};
    public static int[] styleable50 = new int[]{16842766, 2130968664, 2130968665, 2130968709, 2130969032, 2130969050, 2130969089, 2130969090, 2130969179, 2130969191, 2130969432, 2130969592, 2130969623, 2130969650, 2130969658, 2130969669, 2130969948};
    /**
     * Its sole id, 2130968687, is also the first of styleable49's two entries, so index 0 agrees
     * between the two arrays and index 1 exists only in styleable49.
     */
    public static int[] styleable51 = new int[]{2130968687};
    public static int[] styleable52 = new int[]{2130969256, 2130969354};
    public static int[] styleable53 = new int[]{2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157};
    public static int[] styleable54 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969148, 2130969158, 2130969159, 2130969160, 2130969942};
    public static int[] styleable55 = new int[]{16843017, 16843264, 2130969163};
    /**
     * 16842961 is the third entry here, at position 2, but the second entry of styleable57, at
     * position 1. An index written for one of these two arrays picks a different id from the
     * other.
     */
    public static int[] styleable56 = new int[]{16842755, 16842960, 16842961};
    public static int[] styleable57 = new int[]{16842755, 16842961};
    public static int[] styleable58 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] styleable59 = new int[]{16843173, 16844052};
    public static int[] styleable6 = new int[]{2130969063, 2130969221};
    public static int[] styleable60 = new int[]{2130968631, 2130968699, 2130968728, 2130968931, 2130968953, 2130969207, 2130969208, 2130969209, 2130969211, 2130969538, 2130969625, 2130969626, 2130969627, 2130969963};
    public static int[] styleable61 = new int[]{2130969377, 2130969378, 2130969379, 2130969540, 2130969542, 2130969543, 2130969545, 2130969547};
    public static int[] styleable62 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968957, 2130969165, 2130969507, 2130969509, 2130969932, 2130969934, 2130969936};
    /**
     * styleable63 and styleable65 each have 21 entries and share their first 16 positions. They
     * differ from position 16 on: here 2130969965 is at 16, while in styleable65 it moves to 17
     * because 2130969964 comes before it.
     */
    public static int[] styleable63 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968957, 2130969165, 2130969507, 2130969509, 2130969934, 2130969936, 2130969965, 2130969966, 2130969967, 2130969968, 2130969969};
    public static int[] styleable64 = new int[]{2130968957, 2130969008, 2130969165, 2130969266, 2130969509, 2130969558, 2130969560, 2130969561, 2130969562, 2130969563, 2130969685, 2130969934};
    public static int[] styleable65 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968957, 2130969165, 2130969507, 2130969509, 2130969934, 2130969936, 2130969964, 2130969965, 2130969966, 2130969967, 2130969968};
    public static int[] styleable66 = new int[]{2130969165, 2130969509, 2130969510, 2130969511, 2130969528, 2130969530, 2130969531, 2130969939, 2130969940, 2130969941, 2130969957, 2130969958, 2130969959};
    public static int[] styleable67 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968684, 2130968685, 2130968686, 2130968768, 2130968912, 2130968913, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969343, 2130969348, 2130969431, 2130969436, 2130969443, 2130969447};
    public static int[] styleable68 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968995, 2130969000, 2130969437, 2130969667};
    public static int[] styleable69 = new int[]{16842931, 16842996, 16842997, 16843137};
    public static int[] styleable7 = new int[]{16842994, 2130968737, 2130968740, 2130969360, 2130969361, 2130969513, 2130969673, 2130969681};
    public static int[] styleable70 = new int[]{2130969213, 2130969217, 2130969928};
    public static int[] styleable71 = new int[]{16843436, 16843437};
    public static int[] styleable72 = new int[]{2130968657, 2130968658, 2130968659, 2130968660, 2130968664};
    public static int[] styleable73 = new int[]{2130969380, 2130969381, 2130969382, 2130969383, 2130969384, 2130969385};
    public static int[] styleable74 = new int[]{16843296, 16843916, 2130969022, 2130969677, 2130969678, 2130969679, 2130969680};
    public static int[] styleable75 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968664, 2130968665, 2130968940, 2130969032, 2130969192, 2130969194, 2130969195, 2130969196, 2130969199, 2130969200, 2130969623, 2130969650, 2130969658, 2130969727, 2130969728, 2130969904};
    public static int[] styleable76 = new int[]{16842766, 2130968774, 2130969647, 2130969684};
    public static int[] styleable77 = new int[]{16843277, 2130968664, 2130968969, 2130968970, 2130968971, 2130968972, 2130969523, 2130969607, 2130969981, 2130969982, 2130969983};
    public static int[] styleable78 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969237, 2130969249, 2130969250, 2130969257, 2130969258, 2130969263};
    public static int[] styleable79 = new int[]{16843237, 2130968750, 2130968776, 2130968778, 2130968779, 2130968780, 2130968781, 2130969623, 2130969650, 2130969658, 2130969718, 2130969727, 2130969728};
    /**
     * Six ids at positions 0 to 5, identical in value and order to styleable124. Changing one
     * array does not update the other.
     */
    public static int[] styleable8 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static int[] styleable80 = new int[]{16843015, 2130968734, 2130968736, 2130968738, 2130968739, 2130968744, 2130968767, 2130968783, 2130969053, 2130969060, 2130969950};
    public static int[] styleable81 = new int[]{2130969719, 2130969720};
    public static int[] styleable82 = new int[]{2130968996, 2130968998, 2130968999, 2130969001, 2130969275};
    public static int[] styleable83 = new int[]{2130968744, 2130969950};
    /**
     * The pair 2130969650, 2130969658 also forms the last two entries of styleable23, at positions
     * 3 and 4, and of styleable118, at positions 6 and 7. Here the pair sits at 0 and 1.
     */
    public static int[] styleable84 = new int[]{2130969650, 2130969658};
    public static int[] styleable85 = new int[]{2130969863, 2130969864, 2130969865, 2130969866, 2130969923, 2130969924, 2130969925};
    /**
     * styleable86 backs textAppearance below. It shares its second and third ids with styleable87
     * at the same positions, while its first entry, 16843958, differs.
     */
    public static int[] styleable86 = new int[]{16843958, 16844159, 2130969353};
    /**
     * styleable87 backs textView below, with three entries at positions 0 to 2. Inserting into it,
     * or reordering it, changes what the three textView index fields select.
     */
    public static int[] styleable87 = new int[]{16842804, 16844159, 2130969353};
    public static int[] styleable88 = new int[]{2130968664, 2130968818, 2130969267};
    public static int[] styleable89 = new int[]{2130969373, 2130969375, 2130969516, 2130969736, 2130969888};
    public static int[] styleable9 = new int[]{16842960, 16843161};
    public static int[] styleable90 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static int[] styleable91 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968630, 2130968916, 2130969199, 2130969200, 2130969526, 2130969665, 2130969912};
    public static int[] styleable92 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969591, 2130969729};
    public static int[] styleable93 = new int[]{2130969461, 2130969462, 2130969463, 2130969464, 2130969465, 2130969466};
    public static int[] styleable94 = new int[]{2130968633, 2130968636, 2130969008, 2130969506, 2130969508, 2130969558, 2130969600, 2130969601, 2130969602, 2130969934};
    public static int[] styleable95 = new int[]{2130969529, 2130969532};
    public static int[] styleable96 = new int[]{2130968639, 2130968954, 2130969277, 2130969467, 2130969507, 2130969670};
    public static int[] styleable97 = new int[]{2130968973, 2130969278};
    public static int[] styleable98 = new int[]{2130969786, 2130969787, 2130969788};
    /**
     * The last array declared before the two aliases. Its five entries end with 2130969650 at
     * position 4.
     */
    public static int[] styleable99 = new int[]{16843093, 16843097, 16843173, 2130969376, 2130969650};
    /** The text view's styleable (android:textAppearance, android:lineHeight, lineHeight) and its indices. */
    public static int[] textView = styleable87;
    /**
     * These indices follow the entry order of styleable87. textView[textViewTextAppearance] =
     * textView[0] is 16842804, and textView[1] is 16844159. Nothing here checks them against the
     * array, so any edit to styleable87 has to be matched by hand.
     */
    public static int textViewTextAppearance = 0;
    /**
     * textView refers to the same array object as styleable87, not a copy. Writing textView[1]
     * changes styleable87[1]. Assigning a new array to styleable87 later leaves textView pointing
     * at the old one.
     */
    public static int textViewLineHeight = 1;
    /**
     * 2 is the last valid position, because styleable87 has three entries. textView[2] yields
     * 2130969353, and any larger value would throw.
     */
    public static int textViewLineHeightFallback = 2;
    /** The text appearance's styleable (android:letterSpacing, android:lineHeight, lineHeight) and its indices. */
    public static int[] textAppearance = styleable86;
    /**
     * textAppearance has to stay below styleable86. A static initializer that names a later static
     * field by its simple name is rejected as an illegal forward reference. Written as
     * ResourceIds.styleable86 it would compile but copy the still-null default. In the current
     * order, textAppearance[1] is 16844159, the same id textView holds at index 1.
     */
    public static int textAppearanceLineHeight = 1;
    /**
     * Position 0 of textAppearance, 16843958, has no index field here. The two named positions
     * match those of textView, so textAppearance[2] and textView[2] both give 2130969353 even
     * though the arrays differ at position 0.
     */
    public static int textAppearanceLineHeightFallback = 2;
}
