/*
 * Stand-in for the native engine "arimaa-sharp" that BotSharp loads, which can't be had here.
 * It exports BotSharp's three natives and hands each on to the Java stand-in engine,
 * stubs/java/net/welnetra/arimaa/stubs/StandInEngine.java.
 */
#include <jni.h>

static jclass engine(JNIEnv *env) {
  return (*env)->FindClass(env, "net/welnetra/arimaa/stubs/StandInEngine");
}

JNIEXPORT void JNICALL Java_net_welnetra_arimaa_core_players_BotSharp__1initBot(JNIEnv *env, jclass cls) {
  jclass e = engine(env);
  if (e != NULL)
    (*env)->CallStaticVoidMethod(env, e, (*env)->GetStaticMethodID(env, e, "initBot", "()V"));
}

JNIEXPORT void JNICALL Java_net_welnetra_arimaa_core_players_BotSharp__1interrupt(JNIEnv *env, jclass cls) {
  jclass e = engine(env);
  if (e != NULL)
    (*env)->CallStaticVoidMethod(env, e, (*env)->GetStaticMethodID(env, e, "interrupt", "()V"));
}

JNIEXPORT jstring JNICALL Java_net_welnetra_arimaa_core_players_BotSharp__1getMoveString(
    JNIEnv *env, jclass cls, jstring movesText, jint difficulty) {
  jclass e = engine(env);
  if (e == NULL)
    return NULL;
  jmethodID m = (*env)->GetStaticMethodID(env, e, "getMoveString", "(Ljava/lang/String;I)Ljava/lang/String;");
  return (jstring)(*env)->CallStaticObjectMethod(env, e, m, movesText, difficulty);
}
