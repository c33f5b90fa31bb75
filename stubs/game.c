/*
 * Stand-in for libgame.so, the native game (cocos2d-x engine and game in C++),
 * which is not rebuilt here: a plain library that race's static block can load.
 */
#define JNI_VERSION_1_6 0x00010006

int JNI_OnLoad(void *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
