/*
 * Integer type codes for protocol messages, which are passed to MessageWriter when encoding.
 * Several names share a value: TYPE_0_A and TYPE_0_B are both 0, TYPE_1_A, TYPE_1_B and TYPE_1_C
 * are 1, TYPE_2_A and TYPE_2_B are 2, and TYPE_3_A and TYPE_3_B are 3. A code alone therefore
 * cannot tell these names apart.
 */
package com.mivilin.rescuesdk.internal;

public interface MessageTypes {

    int TYPE_8 = 8;
    int TYPE_101 = 101;
    int TYPE_102 = 102;
    int TYPE_104 = 104;
    int TYPE_201 = 201;
    int TYPE_301 = 301;
    int TYPE_302 = 302;
    int TYPE_305 = 305;
    int TYPE_306 = 306;
    int TYPE_320 = 320;
    int TYPE_321 = 321;
    int TYPE_322 = 322;
    int TYPE_323 = 323;
    int TYPE_324 = 324;

    int TYPE_133 = 133;
    int TYPE_134 = 134;
    int TYPE_135 = 135;
    int TYPE_136 = 136;
    int TYPE_137 = 137;
    int TYPE_138 = 138;
    int TYPE_139 = 139;
    int TYPE_140 = 140;
    int TYPE_141 = 141;
    int TYPE_142 = 142;
    int TYPE_143 = 143;

    int TYPE_4 = 4;
    int TYPE_5 = 5;
    int TYPE_3_B = 3;
    int TYPE_6 = 6;
    int TYPE_144 = 144;

    int TYPE_19 = 19;
    int TYPE_20 = 20;
    int TYPE_21 = 21;
    int TYPE_23 = 23;
    int TYPE_24 = 24;
    int TYPE_25 = 25;
    int TYPE_26 = 26;
    int TYPE_27 = 27;
    int TYPE_28 = 28;
    int TYPE_29 = 29;
    int TYPE_30 = 30;
    int TYPE_31 = 31;
    int TYPE_32 = 32;
    int TYPE_33 = 33;
    int TYPE_42 = 42;
    int TYPE_60 = 60;
    int TYPE_61 = 61;

    int TYPE_0_A = 0;
    int TYPE_1_A = 1;
    int TYPE_0_B = 0;
    int TYPE_1_B = 1;
    int TYPE_2_A = 2;
    int TYPE_1_C = 1;
    int TYPE_2_B = 2;
    int TYPE_3_A = 3;
}
