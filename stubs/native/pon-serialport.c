/*
 * Stand-in for the device's libpon-serialport.so (com.ralvivan.function.pontest.SerialPort): the
 * optical power meter's port. A /dev/... path opens under $STUB_ROOT, where the meter stand-in
 * links its pseudo-terminal. Each call sends one line and reads the meter's one-line answer:
 *   LINK <code>  -> OK        START -> OK        STOP -> OK
 *   READ         -> <dBm> <value> <unit code> <stable>
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/select.h>
#include <termios.h>
#include <unistd.h>

#define JNI(name) Java_com_ralvivan_function_pontest_SerialPort_##name

static int port = -1;

/* Sends cmd, reads the answer line into ans (without the newline); -1 when none within 2 s. */
static int ask(const char *cmd, char *ans, int size) {
	if (port < 0) {
		return -1;
	}
	tcflush(port, TCIFLUSH);
	write(port, cmd, strlen(cmd));
	int n = 0;
	while (n < size - 1) {
		fd_set r;
		FD_ZERO(&r);
		FD_SET(port, &r);
		struct timeval tv = { 2, 0 };
		if (select(port + 1, &r, NULL, NULL, &tv) <= 0 || read(port, ans + n, 1) != 1) {
			return -1;
		}
		if (ans[n] == '\n') {
			break;
		}
		n++;
	}
	ans[n] = 0;
	return 0;
}

static jint command(const char *cmd) {
	char ans[64];
	return ask(cmd, ans, sizeof(ans)) == 0 && strcmp(ans, "OK") == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL JNI(OpenDev)(JNIEnv *env, jobject self, jstring dev) {
	const char *p = (*env)->GetStringUTFChars(env, dev, NULL);
	const char *root = getenv("STUB_ROOT");
	char path[4096];
	snprintf(path, sizeof(path), "%s%s", root && strncmp(p, "/dev/", 5) == 0 ? root : "", p);
	(*env)->ReleaseStringUTFChars(env, dev, p);
	port = open(path, O_RDWR | O_NOCTTY);
	if (port >= 0) {
		struct termios t;
		tcgetattr(port, &t);
		cfmakeraw(&t);
		tcsetattr(port, TCSANOW, &t);
	}
	return port;
}

JNIEXPORT jint JNICALL JNI(setspeed)(JNIEnv *env, jobject self, jint rate) {
	static const int rates[] = { 9600, 19200, 38400, 57600, 115200 };
	static const speed_t flags[] = { B9600, B19200, B38400, B57600, B115200 };
	struct termios t;
	for (int i = 0; i < 5; i++) {
		if (rates[i] == rate && tcgetattr(port, &t) == 0) {
			cfsetspeed(&t, flags[i]);
			return tcsetattr(port, TCSANOW, &t);
		}
	}
	return -1;
}

JNIEXPORT jint JNICALL JNI(writedatalink)(JNIEnv *env, jobject self, jint code) {
	char cmd[32];
	snprintf(cmd, sizeof(cmd), "LINK %d\n", code);
	return command(cmd);
}

JNIEXPORT jint JNICALL JNI(writedatastart)(JNIEnv *env, jobject self) {
	return command("START\n");
}

JNIEXPORT jint JNICALL JNI(writedatastop)(JNIEnv *env, jobject self) {
	return command("STOP\n");
}

/* Up to count values of the meter's READ answer; no answer gives zeros (unit code 0: invalid). */
JNIEXPORT jdoubleArray JNICALL JNI(readdata)(JNIEnv *env, jobject self, jint count) {
	char ans[256];
	jdouble v[4] = { 0, 0, 0, 0 };
	int n = 3;
	if (ask("READ\n", ans, sizeof(ans)) == 0) {
		n = sscanf(ans, "%lf %lf %lf %lf", &v[0], &v[1], &v[2], &v[3]);
		n = n < 3 ? 3 : n;
	}
	n = n < count ? n : count;
	jdoubleArray a = (*env)->NewDoubleArray(env, n);
	(*env)->SetDoubleArrayRegion(env, a, 0, n, v);
	return a;
}

JNIEXPORT jint JNICALL JNI(CloseDev)(JNIEnv *env, jobject self) {
	int r = close(port);
	port = -1;
	return r;
}
