/*
 * Plain stand-in for the game's native engine (libapp), which is not rebuilt here.
 * Every JNI entry point only logs its call and arguments through android.util.Log under the
 * tag "Engine", as "method(arg1,arg2,...)", and returns a neutral value. The few return values
 * the Java side relies on are explained where they are made.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* printf-style message, sent to Log.i("Engine", msg); falls back to stderr without Android. */
static void elog(JNIEnv *env, const char *fmt, ...)
{
    va_list ap, ap2;
    va_start(ap, fmt);
    va_copy(ap2, ap);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *msg = n < 0 ? NULL : malloc((size_t)n + 1);
    if (msg) vsnprintf(msg, (size_t)n + 1, fmt, ap2);
    va_end(ap2);
    if (!msg) return;
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = log ? (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    jstring tag = i ? (*env)->NewStringUTF(env, "Engine") : NULL;
    jstring text = tag ? (*env)->NewStringUTF(env, msg) : NULL;
    if (text) (*env)->CallStaticIntMethod(env, log, i, tag, text);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env); /* logging never throws on */
    if (!text) fprintf(stderr, "Engine: %s\n", msg);
    if (text) (*env)->DeleteLocalRef(env, text);
    if (tag) (*env)->DeleteLocalRef(env, tag);
    if (log) (*env)->DeleteLocalRef(env, log);
    free(msg);
}

/* jstring as a malloc'd copy of its (modified) UTF-8 text, or "null"; the caller frees it. */
static char *str(JNIEnv *env, jstring s)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    const char *t = c ? c : "null";
    char *r = malloc(strlen(t) + 1);
    if (r) strcpy(r, t);
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* An array as "kind[length]", or "null"; the caller frees it. */
static char *arr(JNIEnv *env, jarray a, const char *kind)
{
    char *r = malloc(strlen(kind) + 16);
    if (!r) return NULL;
    if (a) sprintf(r, "%s[%d]", kind, (int)(*env)->GetArrayLength(env, a));
    else strcpy(r, "null");
    return r;
}

#define B(b) ((b) ? "true" : "false")
#define O(o) ((o) ? "obj" : "null")

/* ---- jp.ne.obbelor.amblib ---- */

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBApplication_nativeOnTerminate(JNIEnv *env, jobject self)
{ elog(env, "nativeOnTerminate()"); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBApplication_nativeOnLowMemory(JNIEnv *env, jobject self)
{ elog(env, "nativeOnLowMemory()"); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBMainActivity_nativeOnKeyPressed(JNIEnv *env, jobject self, jint keyCode)
{ elog(env, "nativeOnKeyPressed(%d)", (int)keyCode); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlRenderer_nativeInit(JNIEnv *env, jobject self, jint width, jint height)
{ elog(env, "nativeInit(%d,%d)", (int)width, (int)height); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlRenderer_nativeExec(JNIEnv *env, jobject self)
{ elog(env, "nativeExec()"); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlSurfaceView_nativeResume(JNIEnv *env, jobject self, jfloat densityScale)
{ elog(env, "nativeResume(%f)", (double)densityScale); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlSurfaceView_nativePause(JNIEnv *env, jobject self)
{ elog(env, "nativePause()"); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlSurfaceView_nativeTouchDown(JNIEnv *env, jobject self, jint pointerId, jdouble x, jdouble y)
{ elog(env, "nativeTouchDown(%d,%f,%f)", (int)pointerId, x, y); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlSurfaceView_nativeTouchUp(JNIEnv *env, jobject self, jint pointerId, jdouble x, jdouble y)
{ elog(env, "nativeTouchUp(%d,%f,%f)", (int)pointerId, x, y); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlSurfaceView_nativeTouchMove(JNIEnv *env, jobject self, jint count, jintArray ids, jdoubleArray xs, jdoubleArray ys)
{
    char *a = arr(env, ids, "ints"), *b = arr(env, xs, "doubles"), *c = arr(env, ys, "doubles");
    elog(env, "nativeTouchMove(%d,%s,%s,%s)", (int)count, a, b, c);
    free(a); free(b); free(c);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlSurfaceView_nativeTouchCancel(JNIEnv *env, jobject self, jint count, jintArray ids, jdoubleArray xs, jdoubleArray ys)
{
    char *a = arr(env, ids, "ints"), *b = arr(env, xs, "doubles"), *c = arr(env, ys, "doubles");
    elog(env, "nativeTouchCancel(%d,%s,%s,%s)", (int)count, a, b, c);
    free(a); free(b); free(c);
}

/* ---- jp.ne.obbelor.amblib.gui ---- */

/* Parsed by the dialog as "maxLength,returnKeyType,keyboardType,inputMode,isMultiLine". */
JNIEXPORT jstring JNICALL Java_jp_ne_obbelor_amblib_gui_AMBTextEditDialog_nativeGetCsvFormatParams(JNIEnv *env, jobject self, jstring address)
{
    char *a = str(env, address); elog(env, "nativeGetCsvFormatParams(%s)", a); free(a);
    return (*env)->NewStringUTF(env, "0,0,0,0,false");
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_gui_AMBTextEditDialog_nativeTextEditBegan(JNIEnv *env, jobject self, jstring address)
{ char *a = str(env, address); elog(env, "nativeTextEditBegan(%s)", a); free(a); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_gui_AMBTextEditDialog_nativeTextEditChanged(JNIEnv *env, jobject self, jstring address, jstring s)
{ char *a = str(env, address), *b = str(env, s); elog(env, "nativeTextEditChanged(%s,%s)", a, b); free(a); free(b); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_gui_AMBTextEditDialog_nativeTextEditEnded(JNIEnv *env, jobject self, jstring address)
{ char *a = str(env, address); elog(env, "nativeTextEditEnded(%s)", a); free(a); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_gui_AMBTextEditDialog_nativeTextEditReturn(JNIEnv *env, jobject self, jstring address)
{ char *a = str(env, address); elog(env, "nativeTextEditReturn(%s)", a); free(a); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_gui_AMBSelectList_nativeOnClick(JNIEnv *env, jobject self, jint index)
{ elog(env, "nativeOnClick(%d)", (int)index); }

/* ---- jp.ne.obbelor.framework.gui ---- */

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_gui_AFPullDown_nativeOnItemSelected(JNIEnv *env, jobject self, jint pullDownId, jint position)
{ elog(env, "nativeOnItemSelected(%d,%d)", (int)pullDownId, (int)position); }

/* false: the WebView loads the URL itself. */
JNIEXPORT jboolean JNICALL Java_jp_ne_obbelor_framework_gui_AFWebView_nativeShouldOverrideUrlLoading(JNIEnv *env, jobject self, jint id, jstring url)
{ char *u = str(env, url); elog(env, "nativeShouldOverrideUrlLoading(%d,%s)", (int)id, u); free(u); return JNI_FALSE; }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_gui_AFWebView_nativeOnPageFinished(JNIEnv *env, jobject self, jint id)
{ elog(env, "nativeOnPageFinished(%d)", (int)id); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_gui_AFWebView_nativeOnPageStarted(JNIEnv *env, jobject self, jint id)
{ elog(env, "nativeOnPageStarted(%d)", (int)id); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_gui_AFWebView_nativeOnReceivedError(JNIEnv *env, jobject self, jint id, jint errorCode, jstring description, jstring failingUrl)
{
    char *d = str(env, description), *u = str(env, failingUrl);
    elog(env, "nativeOnReceivedError(%d,%d,%s,%s)", (int)id, (int)errorCode, d, u);
    free(d); free(u);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_gui_AFWebView_00024JsInterface_nativeGlue(JNIEnv *env, jobject self, jint hash, jstring json)
{ char *j = str(env, json); elog(env, "nativeGlue(%d,%s)", (int)hash, j); free(j); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_gui_AFPreRenderMovie_nativePreRenderMoviePrepared(JNIEnv *env, jobject self, jint movieId)
{ elog(env, "nativePreRenderMoviePrepared(%d)", (int)movieId); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_gui_AFPreRenderMovie_nativePreRenderMovieFailed(JNIEnv *env, jobject self, jint movieId)
{ elog(env, "nativePreRenderMovieFailed(%d)", (int)movieId); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_gui_AFPreRenderMovie_nativePreRenderMovieTouched(JNIEnv *env, jobject self, jint movieId)
{ elog(env, "nativePreRenderMovieTouched(%d)", (int)movieId); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_gui_AFPreRenderMovie_nativePreRenderMovieCompletion(JNIEnv *env, jobject self, jint movieId)
{ elog(env, "nativePreRenderMovieCompletion(%d)", (int)movieId); }

/* ---- jp.ne.obbelor.framework.notification / iab ---- */

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_notification_AFRemoteNotification_nativeRegisteredRemoteId(JNIEnv *env, jobject self, jstring registrationId)
{ char *r = str(env, registrationId); elog(env, "nativeRegisteredRemoteId(%s)", r); free(r); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_notification_AFRemoteNotification_nativeErrorRegisterRemoteId(JNIEnv *env, jobject self, jstring errorMessage)
{ char *m = str(env, errorMessage); elog(env, "nativeErrorRegisterRemoteId(%s)", m); free(m); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_iab_AFIABActivity_nativeFinish(JNIEnv *env, jobject self)
{ elog(env, "nativeFinish()"); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_iab_AFIABActivity_nativeOnIABResult(JNIEnv *env, jobject self, jstring result)
{ char *r = str(env, result); elog(env, "nativeOnIABResult(%s)", r); free(r); }

/* ---- jp.ne.obbelor.framework.ext ---- */

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_ext_AFBluetoothUnit_nativeSetIO(JNIEnv *env, jclass cls, jstring nativeAddr, jobject io)
{ char *a = str(env, nativeAddr); elog(env, "nativeSetIO(%s,%s)", a, O(io)); free(a); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_ext_AFBluetoothUnit_nativeOnChangeState(JNIEnv *env, jclass cls, jstring nativeAddr, jint state)
{ char *a = str(env, nativeAddr); elog(env, "nativeOnChangeState(%s,%d)", a, (int)state); free(a); }

/*
 * The reader thread passes its buffer and the count of bytes in it. Consumes whole lines: up
 * to and including the last '\n', returning that count; 0 (read more) when there is none. A
 * full buffer without a '\n' can never complete a line, so it returns -1 (the reader's
 * "parsing failed": it empties the buffer) instead of spinning on 0-byte reads.
 */
JNIEXPORT jint JNICALL Java_jp_ne_obbelor_framework_ext_AFBluetoothIO_nativeReceive(JNIEnv *env, jobject self, jstring nativeKey, jbyteArray buf, jint size)
{
    jsize len = buf ? (*env)->GetArrayLength(env, buf) : 0;
    jsize n = size < 0 ? 0 : size > len ? len : size, used = 0;
    jbyte *b = n ? (*env)->GetByteArrayElements(env, buf, NULL) : NULL;
    char *text = malloc(2 * (size_t)n + 1), *p = text;
    for (jsize k = 0; b && k < n; k++) if (b[k] == '\n') used = k + 1;
    for (jsize k = 0; text && k < used; k++) {          /* printable ASCII, newlines escaped */
        unsigned char c = (unsigned char)b[k];
        if (c == '\n' || c == '\r') { *p++ = '\\'; *p++ = c == '\n' ? 'n' : 'r'; }
        else *p++ = c < 0x20 || c >= 0x7f ? '?' : (char)c;
    }
    if (text) *p = 0;
    if (b) (*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
    char *k = str(env, nativeKey);
    elog(env, "nativeReceive(%s,%s)", k, text ? text : "");
    free(k); free(text);
    return used ? used : (len > 0 && n == len) ? -1 : 0;
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_ext_AFLocation_locationUpdate(JNIEnv *env, jobject self, jstring nativeAddr, jdouble lat, jdouble lng)
{ char *a = str(env, nativeAddr); elog(env, "locationUpdate(%s,%f,%f)", a, lat, lng); free(a); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_ext_AFLocation_locationServicesFail(JNIEnv *env, jobject self, jstring nativeAddr, jstring error)
{ char *a = str(env, nativeAddr), *e = str(env, error); elog(env, "locationServicesFail(%s,%s)", a, e); free(a); free(e); }

JNIEXPORT void JNICALL Java_jp_ne_obbelor_framework_ext_AFLocation_locationServicesDisabled(JNIEnv *env, jobject self, jstring nativeAddr)
{ char *a = str(env, nativeAddr); elog(env, "locationServicesDisabled(%s)", a); free(a); }

/* ---- jp.ne.obbelor.runtime ---- */

/*
 * The service loops on nativeExecOnce while it returns 0 (still downloading), showing
 * nativeGetPercentage; 2 means completed. Each call adds 25%; the call after reaching 100%
 * returns 2 and resets the counter, since the Java side has no native start call.
 */
static int download_percent;

JNIEXPORT jint JNICALL Java_jp_ne_obbelor_runtime_ARDownloadService_nativeExecOnce(JNIEnv *env, jobject self)
{
    elog(env, "nativeExecOnce()");
    if (download_percent >= 100) { download_percent = 0; return 2; }
    download_percent += 25;
    return 0;
}

JNIEXPORT jdouble JNICALL Java_jp_ne_obbelor_runtime_ARDownloadService_nativeGetPercentage(JNIEnv *env, jobject self)
{ elog(env, "nativeGetPercentage()"); return (jdouble)download_percent; }
