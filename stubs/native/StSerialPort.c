/*
 * Stand-in for the device's libStSerialPort.so: the natives of
 * com.ralvivan.support.util.SerialPort.NativeFunctions.V0 that the Java code calls, done with
 * POSIX open/termios/select/close. A path beginning with /dev/ is opened under $STUB_ROOT, where
 * a device stand-in has linked its pseudo-terminal.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/select.h>
#include <termios.h>
#include <unistd.h>

#define V0(name) Java_com_ralvivan_support_util_SerialPort_00024NativeFunctions_00024V0_##name

static const int rates[] = { 0, 50, 75, 110, 134, 150, 200, 300, 600, 1200, 1800, 2400, 4800, 9600, 19200, 38400,
		57600, 115200, 230400, 460800, 500000, 576000, 921600, 1000000, 1152000, 1500000, 2000000, 2500000,
		3000000, 3500000, 4000000 };
static const speed_t flags[] = { B0, B50, B75, B110, B134, B150, B200, B300, B600, B1200, B1800, B2400, B4800, B9600,
		B19200, B38400, B57600, B115200, B230400, B460800, B500000, B576000, B921600, B1000000, B1152000, B1500000,
		B2000000, B2500000, B3000000, B3500000, B4000000 };
#define NRATES (int) (sizeof(rates) / sizeof(rates[0]))

/* Java Termios -> struct termios (over what t already holds). */
static void fromJava(JNIEnv *env, jobject cfg, struct termios *t) {
	jclass c = (*env)->GetObjectClass(env, cfg);
	t->c_iflag = (*env)->GetIntField(env, cfg, (*env)->GetFieldID(env, c, "c_iflag", "I"));
	t->c_oflag = (*env)->GetIntField(env, cfg, (*env)->GetFieldID(env, c, "c_oflag", "I"));
	t->c_cflag = (*env)->GetIntField(env, cfg, (*env)->GetFieldID(env, c, "c_cflag", "I"));
	t->c_lflag = (*env)->GetIntField(env, cfg, (*env)->GetFieldID(env, c, "c_lflag", "I"));
	t->c_line = (*env)->GetByteField(env, cfg, (*env)->GetFieldID(env, c, "c_line", "B"));
	jbyteArray cc = (*env)->GetObjectField(env, cfg, (*env)->GetFieldID(env, c, "c_cc", "[B"));
	if (cc != NULL) {
		jsize n = (*env)->GetArrayLength(env, cc);
		(*env)->GetByteArrayRegion(env, cc, 0, n < NCCS ? n : NCCS, (jbyte *) t->c_cc);
	}
	speed_t sp = t->c_cflag & (CBAUD | CBAUDEX);
	cfsetispeed(t, sp);
	cfsetospeed(t, sp);
}

/* struct termios -> Java Termios. */
static void toJava(JNIEnv *env, jobject cfg, const struct termios *t) {
	jclass c = (*env)->GetObjectClass(env, cfg);
	(*env)->SetIntField(env, cfg, (*env)->GetFieldID(env, c, "c_iflag", "I"), t->c_iflag);
	(*env)->SetIntField(env, cfg, (*env)->GetFieldID(env, c, "c_oflag", "I"), t->c_oflag);
	(*env)->SetIntField(env, cfg, (*env)->GetFieldID(env, c, "c_cflag", "I"), t->c_cflag);
	(*env)->SetIntField(env, cfg, (*env)->GetFieldID(env, c, "c_lflag", "I"), t->c_lflag);
	(*env)->SetByteField(env, cfg, (*env)->GetFieldID(env, c, "c_line", "B"), t->c_line);
	jbyteArray cc = (*env)->GetObjectField(env, cfg, (*env)->GetFieldID(env, c, "c_cc", "[B"));
	if (cc != NULL) {
		jsize n = (*env)->GetArrayLength(env, cc);
		(*env)->SetByteArrayRegion(env, cc, 0, n < NCCS ? n : NCCS, (const jbyte *) t->c_cc);
	}
}

JNIEXPORT jint JNICALL V0(open)(JNIEnv *env, jclass cls, jstring path, jint fl) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	const char *root = getenv("STUB_ROOT");
	char full[4096];
	if (root != NULL && strncmp(p, "/dev/", 5) == 0) {
		snprintf(full, sizeof(full), "%s%s", root, p);
	} else {
		snprintf(full, sizeof(full), "%s", p);
	}
	(*env)->ReleaseStringUTFChars(env, path, p);
	return open(full, fl);
}

JNIEXPORT jint JNICALL V0(close)(JNIEnv *env, jclass cls, jint fd) {
	return close(fd);
}

JNIEXPORT jint JNICALL V0(tcgetattr)(JNIEnv *env, jclass cls, jint fd, jobject cfg) {
	struct termios t;
	if (tcgetattr(fd, &t) != 0) {
		return -1;
	}
	toJava(env, cfg, &t);
	return 0;
}

JNIEXPORT jint JNICALL V0(tcsetattr)(JNIEnv *env, jclass cls, jint fd, jint opt, jobject cfg) {
	struct termios t;
	if (tcgetattr(fd, &t) != 0) {
		return -1;
	}
	fromJava(env, cfg, &t);
	/* 0x5402 is the TCSETS request, that is TCSANOW */
	return tcsetattr(fd, opt == 0x5402 ? TCSANOW : opt, &t);
}

JNIEXPORT jint JNICALL V0(cfmakeraw)(JNIEnv *env, jclass cls, jobject cfg) {
	struct termios t;
	memset(&t, 0, sizeof(t));
	fromJava(env, cfg, &t);
	cfmakeraw(&t);
	toJava(env, cfg, &t);
	return 0;
}

static jint setSpeed(JNIEnv *env, jobject cfg, jint flag, int input) {
	struct termios t;
	memset(&t, 0, sizeof(t));
	fromJava(env, cfg, &t);
	/* input and output speed are the one CBAUD field of c_cflag here */
	int r = input ? cfsetispeed(&t, flag) : cfsetospeed(&t, flag);
	toJava(env, cfg, &t);
	return r;
}

JNIEXPORT jint JNICALL V0(cfsetispeed)(JNIEnv *env, jclass cls, jobject cfg, jint flag) {
	return setSpeed(env, cfg, flag, 1);
}

JNIEXPORT jint JNICALL V0(cfsetospeed)(JNIEnv *env, jclass cls, jobject cfg, jint flag) {
	return setSpeed(env, cfg, flag, 0);
}

JNIEXPORT jint JNICALL V0(tcflush)(JNIEnv *env, jclass cls, jint fd, jint queue) {
	return tcflush(fd, queue);
}

static int fill(JNIEnv *env, jintArray a, fd_set *set) {
	int max = -1;
	FD_ZERO(set);
	if (a != NULL) {
		jsize n = (*env)->GetArrayLength(env, a);
		jint *fds = (*env)->GetIntArrayElements(env, a, NULL);
		for (int i = 0; i < n; i++) {
			FD_SET(fds[i], set);
			if (fds[i] > max) {
				max = fds[i];
			}
		}
		(*env)->ReleaseIntArrayElements(env, a, fds, JNI_ABORT);
	}
	return max;
}

/* The fds of a that are set in set, as a new int[]. */
static jintArray ready(JNIEnv *env, jintArray a, fd_set *set) {
	jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a), k = 0;
	jint out[FD_SETSIZE];
	if (n > 0) {
		jint *fds = (*env)->GetIntArrayElements(env, a, NULL);
		for (int i = 0; i < n; i++) {
			if (FD_ISSET(fds[i], set)) {
				out[k++] = fds[i];
			}
		}
		(*env)->ReleaseIntArrayElements(env, a, fds, JNI_ABORT);
	}
	jintArray r = (*env)->NewIntArray(env, k);
	(*env)->SetIntArrayRegion(env, r, 0, k, out);
	return r;
}

/* rslt (if given) gets the ready fds: [0] read, [1] write, [2] except. */
JNIEXPORT jint JNICALL V0(select)(JNIEnv *env, jclass cls, jintArray rd, jintArray wr, jintArray ex, jlong s,
		jlong us, jobjectArray rslt) {
	fd_set r, w, e;
	int m1 = fill(env, rd, &r), m2 = fill(env, wr, &w), m3 = fill(env, ex, &e);
	int max = m1 > m2 ? m1 : m2;
	max = max > m3 ? max : m3;
	struct timeval tv = { s, us };
	int n = select(max + 1, &r, &w, &e, s < 0 ? NULL : &tv);
	if (n >= 0 && rslt != NULL && (*env)->GetArrayLength(env, rslt) >= 3) {
		(*env)->SetObjectArrayElement(env, rslt, 0, ready(env, rd, &r));
		(*env)->SetObjectArrayElement(env, rslt, 1, ready(env, wr, &w));
		(*env)->SetObjectArrayElement(env, rslt, 2, ready(env, ex, &e));
	}
	return n;
}

JNIEXPORT jobject JNICALL V0(xCreateCorrespondingFileDescriptorByFd)(JNIEnv *env, jclass cls, jint fd) {
	jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
	jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "fd", "I"), fd);
	return o;
}

JNIEXPORT jint JNICALL V0(xPeekFdFromCorrespondingFileDescriptor)(JNIEnv *env, jclass cls, jobject o) {
	jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
	return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, "fd", "I"));
}

JNIEXPORT jint JNICALL V0(xGetSpeedFlag)(JNIEnv *env, jclass cls, jint rate) {
	for (int i = 0; i < NRATES; i++) {
		if (rates[i] == rate) {
			return flags[i];
		}
	}
	return -1;
}
