/*
 * Stand-in for the native print-driver library behind unnamed.Java_PrintPeer. It drives no
 * printer: every call answers as a ready printer would (version 110, a letter page of 2550 x 3300
 * dots at 300 dpi, pages 1 to 1) and appends one line naming the call and its arguments to the
 * file named by the environment variable PRINTPEER_LOG, or to standard error when that is unset.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define PEER(name) JNICALL Java_unnamed_Java_1PrintPeer_##name

static void Log(const char *format, ...)
{
    const char *path = getenv("PRINTPEER_LOG");
    FILE *out = path != NULL ? fopen(path, "a") : stderr;
    va_list args;
    if (out == NULL)
        return;
    va_start(args, format);
    vfprintf(out, format, args);
    va_end(args);
    fputc('\n', out);
    if (out != stderr)
        fclose(out);
}

/* the bytes as text: drawBytes' string, setFont's zero-terminated name */
static void LogText(JNIEnv *env, const char *call, jbyteArray data, jint offset, jint length, jint a, jint b)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (length < 0)
        for (length = 0; offset + length < (*env)->GetArrayLength(env, data) && bytes[offset + length] != 0; length++)
            ;
    Log("%s \"%.*s\" %d %d", call, (int) length, (char *) bytes + offset, (int) a, (int) b);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

void PEER(drawLine)(JNIEnv *env, jclass c, jint x1, jint y1, jint x2, jint y2)
{ Log("drawLine %d %d %d %d", x1, y1, x2, y2); }

void PEER(setBytePixels)(JNIEnv *env, jclass c, jint x, jint y, jint w, jint h, jbyteArray pixels, jint off, jint scan)
{ Log("setBytePixels %d %d %d %d rows %d", x, y, w, h, h); }

void PEER(setIntPixels)(JNIEnv *env, jclass c, jint x, jint y, jint w, jint h, jintArray pixels, jint off, jint scan)
{ Log("setIntPixels %d %d %d %d rows %d", x, y, w, h, h); }

void PEER(fillRect)(JNIEnv *env, jclass c, jint x, jint y, jint w, jint h, jint rgb)
{ Log("fillRect %d %d %d %d %08x", x, y, w, h, rgb); }

void PEER(setColor)(JNIEnv *env, jclass c, jint rgb)
{ Log("setColor %08x", rgb); }

void PEER(drawArc)(JNIEnv *env, jclass c, jint x, jint y, jint w, jint h, jint start, jint arc, jboolean fill)
{ Log("drawArc %d %d %d %d %d %d %d", x, y, w, h, start, arc, fill); }

void PEER(fillOval)(JNIEnv *env, jclass c, jint x, jint y, jint w, jint h)
{ Log("fillOval %d %d %d %d", x, y, w, h); }

void PEER(roundRect)(JNIEnv *env, jclass c, jint x, jint y, jint w, jint h, jint aw, jint ah, jboolean fill)
{ Log("roundRect %d %d %d %d %d %d %d", x, y, w, h, aw, ah, fill); }

void PEER(setPenWidth)(JNIEnv *env, jclass c, jint width)
{ Log("setPenWidth %d", width); }

void PEER(setFont)(JNIEnv *env, jclass c, jbyteArray name, jint style, jint size)
{ LogText(env, "setFont", name, 0, -1, style, size); }

void PEER(drawBytes)(JNIEnv *env, jclass c, jbyteArray data, jint offset, jint length, jint x, jint y)
{ LogText(env, "drawBytes", data, offset, length, x, y); }

jint PEER(getPrintHeight)(JNIEnv *env, jclass c)
{ Log("getPrintHeight"); return 3300; }

jint PEER(getPrintWidth)(JNIEnv *env, jclass c)
{ Log("getPrintWidth"); return 2550; }

jint PEER(getPrintResolution)(JNIEnv *env, jclass c)
{ Log("getPrintResolution"); return 300; }

jint PEER(OpenPrint)(JNIEnv *env, jclass c, jboolean dialog)
{ Log("OpenPrint %d", dialog); return 1; }

jint PEER(printCtrl)(JNIEnv *env, jclass c, jint command)
{ Log("printCtrl %x", command); return 0; }

jboolean PEER(OpenPage)(JNIEnv *env, jclass c)
{ Log("OpenPage"); return JNI_TRUE; }

jboolean PEER(ClosePrint)(JNIEnv *env, jclass c)
{ Log("ClosePrint"); return JNI_TRUE; }

jboolean PEER(ClosePage)(JNIEnv *env, jclass c)
{ Log("ClosePage"); return JNI_TRUE; }

jint PEER(printFunc)(JNIEnv *env, jclass c, jint function, jbyteArray data)
{ Log("printFunc %d", function); return 0; }

jint PEER(getFirstPage)(JNIEnv *env, jclass c)
{ Log("getFirstPage"); return 1; }

jint PEER(getLastPage)(JNIEnv *env, jclass c)
{ Log("getLastPage"); return 1; }

jboolean PEER(SetColorTable)(JNIEnv *env, jclass c, jint size, jbyteArray table)
{ Log("SetColorTable %d", size); return JNI_TRUE; }

jboolean PEER(SetGraphicSize)(JNIEnv *env, jclass c, jint x, jint y, jint w, jint h)
{ Log("SetGraphicSize %d %d %d %d", x, y, w, h); return JNI_TRUE; }

jboolean PEER(drawImage)(JNIEnv *env, jclass c, jint x, jint y)
{ Log("drawImage %d %d", x, y); return JNI_TRUE; }

jint PEER(Version)(JNIEnv *env, jclass c)
{ Log("Version"); return 110; }
