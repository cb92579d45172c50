/*
 * Stand-in for the device's libSerialRead.so (com.android.serialread.SerialReadJni): the natives
 * that the scanners call. openSerialPort opens the scanner's port ($STUB_ROOT/dev/ttyHS0, where
 * the scanner stand-in links its pseudo-terminal) and, until closeSerialPort, calls back
 * PimPktProcess(size) with each chunk read; setInputArray copies that chunk; sendResult writes to
 * the port.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/select.h>
#include <termios.h>
#include <unistd.h>

#define JNI(name) Java_com_android_serialread_SerialReadJni_##name

static volatile int port = -1;
static int wake[2] = { -1, -1 };
static char chunk[4096];
static int chunkLen;

JNIEXPORT void JNICALL JNI(openSerialPort)(JNIEnv *env, jobject self) {
	char path[4096];
	const char *root = getenv("STUB_ROOT");
	snprintf(path, sizeof(path), "%s/dev/ttyHS0", root ? root : "");
	int fd = open(path, O_RDWR | O_NOCTTY);
	if (fd < 0) {
		return;
	}
	struct termios t;
	tcgetattr(fd, &t);
	cfmakeraw(&t);
	cfsetspeed(&t, B9600);
	tcsetattr(fd, TCSANOW, &t);
	if (wake[0] < 0) {
		pipe(wake);
	}
	port = fd;
	jmethodID pkt = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "PimPktProcess", "(I)V");
	for (;;) {
		fd_set r;
		FD_ZERO(&r);
		FD_SET(fd, &r);
		FD_SET(wake[0], &r);
		if (select((fd > wake[0] ? fd : wake[0]) + 1, &r, NULL, NULL, NULL) < 0) {
			break;
		}
		if (FD_ISSET(wake[0], &r)) {
			char c;
			read(wake[0], &c, 1);
			break;
		}
		chunkLen = read(fd, chunk, sizeof(chunk));
		if (chunkLen <= 0) {
			break;
		}
		(*env)->CallVoidMethod(env, self, pkt, chunkLen);
	}
	port = -1;
	close(fd);
}

JNIEXPORT void JNICALL JNI(closeSerialPort)(JNIEnv *env, jobject self) {
	if (port >= 0) {
		write(wake[1], "x", 1);
	}
}

JNIEXPORT void JNICALL JNI(setInputArray)(JNIEnv *env, jobject self, jbyteArray a, jint n) {
	(*env)->SetByteArrayRegion(env, a, 0, n < chunkLen ? n : chunkLen, (const jbyte *) chunk);
}

JNIEXPORT void JNICALL JNI(sendResult)(JNIEnv *env, jobject self, jbyteArray a, jint n) {
	/* the port thread may still be opening the port: wait up to 1 s for it */
	for (int i = 0; port < 0 && i < 100; i++) {
		usleep(10000);
	}
	jbyte buf[4096];
	n = n < (jint) sizeof(buf) ? n : (jint) sizeof(buf);
	(*env)->GetByteArrayRegion(env, a, 0, n, buf);
	if (port >= 0) {
		write(port, buf, n);
	}
}
