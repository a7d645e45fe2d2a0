/*
 * Stand-in for the native IKE engine (libandroidbridge) behind CharonVpnService's native methods;
 * the engine itself can't be had here. No IKE is spoken: initiate() tries a TCP connection to
 * the gateway named by the settings, off the caller's thread. A refused connection is reported as
 * unreachable (status 6); a reached one builds the tunnel through the service's BuilderAdapter
 * (address, route, DNS server, the MTU of global.mtu) and reports the tunnel up (status 1), or, when
 * establishing fails, writes "failed to build TUN device" to the log and reports a generic error
 * (status 8).
 */
#include <jni.h>

#include <arpa/inet.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define STATUS_CHILD_SA_UP 1
#define STATUS_UNREACHABLE_ERROR 6
#define STATUS_GENERIC_ERROR 8

/* One engine run, from initializeCharon to deinitializeCharon; freed by whichever of the caller
 * and the connection thread lets go of it last. */
typedef struct {
    JavaVM *vm;
    jobject service;
    jobject builder;
    FILE *log;
    pthread_mutex_t lock;
    int refs;
    int cancelled;
    int fd;
    char server[64];
    int port;
    int mtu;
} session_t;

static session_t *current;

static void release(JNIEnv *env, session_t *session) {
    pthread_mutex_lock(&session->lock);
    int left = --session->refs;
    pthread_mutex_unlock(&session->lock);
    if (left > 0) {
        return;
    }
    if (session->log) {
        fclose(session->log);
    }
    (*env)->DeleteGlobalRef(env, session->service);
    (*env)->DeleteGlobalRef(env, session->builder);
    pthread_mutex_destroy(&session->lock);
    free(session);
}

static void log_line(session_t *session, const char *format, const char *text, int number) {
    pthread_mutex_lock(&session->lock);
    if (session->log && !session->cancelled) {
        fprintf(session->log, format, text, number);
        fputc('\n', session->log);
        fflush(session->log);
    }
    pthread_mutex_unlock(&session->lock);
}

static int is_cancelled(session_t *session) {
    pthread_mutex_lock(&session->lock);
    int cancelled = session->cancelled;
    pthread_mutex_unlock(&session->lock);
    return cancelled;
}

static void update_status(JNIEnv *env, session_t *session, int status) {
    if (is_cancelled(session)) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, session->service);
    jmethodID method = (*env)->GetMethodID(env, cls, "updateStatus", "(I)V");
    (*env)->CallVoidMethod(env, session->service, method, status);
}

static jboolean call_builder(JNIEnv *env, session_t *session, const char *name, const char *value, int number) {
    jclass cls = (*env)->GetObjectClass(env, session->builder);
    if (value == NULL) {
        jmethodID method = (*env)->GetMethodID(env, cls, name, "(I)Z");
        return (*env)->CallBooleanMethod(env, session->builder, method, number);
    }
    jstring text = (*env)->NewStringUTF(env, value);
    jboolean ok;
    if (number < 0) {
        jmethodID method = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)Z");
        ok = (*env)->CallBooleanMethod(env, session->builder, method, text);
    } else {
        jmethodID method = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;I)Z");
        ok = (*env)->CallBooleanMethod(env, session->builder, method, text, number);
    }
    (*env)->DeleteLocalRef(env, text);
    return ok;
}

static int reach(const char *server, int port) {
    struct sockaddr_in address;
    memset(&address, 0, sizeof(address));
    address.sin_family = AF_INET;
    address.sin_port = htons(port);
    if (inet_pton(AF_INET, server, &address.sin_addr) != 1) {
        return 0;
    }
    int sock = socket(AF_INET, SOCK_STREAM, 0);
    if (sock < 0) {
        return 0;
    }
    struct timeval timeout = {3, 0};
    setsockopt(sock, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof(timeout));
    int reached = connect(sock, (struct sockaddr *) &address, sizeof(address)) == 0;
    close(sock);
    return reached;
}

static void *connect_thread(void *arg) {
    session_t *session = arg;
    JNIEnv *env;
    (*session->vm)->AttachCurrentThread(session->vm, (void **) &env, NULL);
    log_line(session, "connecting to %s:%d", session->server, session->port);
    if (!reach(session->server, session->port)) {
        log_line(session, "connection to %s:%d failed", session->server, session->port);
        update_status(env, session, STATUS_UNREACHABLE_ERROR);
    } else {
        call_builder(env, session, "addAddress", "10.10.10.2", 32);
        call_builder(env, session, "addRoute", "0.0.0.0", 0);
        call_builder(env, session, "addDnsServer", "10.10.10.1", -1);
        call_builder(env, session, "setMtu", NULL, session->mtu);
        jclass cls = (*env)->GetObjectClass(env, session->builder);
        int fd = (*env)->CallIntMethod(env, session->builder, (*env)->GetMethodID(env, cls, "establish", "()I"));
        if (fd == -1) {
            log_line(session, "failed to build TUN device", "", 0);
            update_status(env, session, STATUS_GENERIC_ERROR);
        } else {
            pthread_mutex_lock(&session->lock);
            int cancelled = session->cancelled;
            if (!cancelled) {
                session->fd = fd;
            }
            pthread_mutex_unlock(&session->lock);
            if (cancelled) {
                close(fd);
            } else {
                log_line(session, "tunnel to %s:%d is up", session->server, session->port);
                update_status(env, session, STATUS_CHILD_SA_UP);
            }
        }
    }
    JavaVM *vm = session->vm;
    release(env, session);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_fenvezo_lunavpn_logic_CharonVpnService_initializeCharon(
        JNIEnv *env, jobject service, jobject builder, jstring logFile, jstring appDir,
        jboolean optionOne, jboolean optionTwo) {
    session_t *session = calloc(1, sizeof(session_t));
    (*env)->GetJavaVM(env, &session->vm);
    session->service = (*env)->NewGlobalRef(env, service);
    session->builder = (*env)->NewGlobalRef(env, builder);
    pthread_mutex_init(&session->lock, NULL);
    session->refs = 1;
    session->fd = -1;
    const char *path = (*env)->GetStringUTFChars(env, logFile, NULL);
    session->log = fopen(path, "w");
    (*env)->ReleaseStringUTFChars(env, logFile, path);
    current = session;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_fenvezo_lunavpn_logic_CharonVpnService_initiate(
        JNIEnv *env, jobject service, jstring settings) {
    session_t *session = current;
    if (session == NULL) {
        return;
    }
    const char *text = (*env)->GetStringUTFChars(env, settings, NULL);
    char *copy = strdup(text);
    (*env)->ReleaseStringUTFChars(env, settings, text);
    session->mtu = 1280;
    for (char *line = strtok(copy, "\n"); line != NULL; line = strtok(NULL, "\n")) {
        char *value = strchr(line, '=');
        if (value == NULL) {
            continue;
        }
        *value++ = '\0';
        if (strcmp(line, "connection.server") == 0) {
            snprintf(session->server, sizeof(session->server), "%s", value);
        } else if (strcmp(line, "connection.port") == 0) {
            session->port = atoi(value);
        } else if (strcmp(line, "global.mtu") == 0) {
            session->mtu = atoi(value);
        }
    }
    free(copy);
    pthread_mutex_lock(&session->lock);
    session->refs++;
    pthread_mutex_unlock(&session->lock);
    pthread_t thread;
    pthread_create(&thread, NULL, connect_thread, session);
    pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_fenvezo_lunavpn_logic_CharonVpnService_deinitializeCharon(
        JNIEnv *env, jobject service) {
    session_t *session = current;
    if (session == NULL) {
        return;
    }
    current = NULL;
    pthread_mutex_lock(&session->lock);
    session->cancelled = 1;
    if (session->fd >= 0) {
        close(session->fd);
        session->fd = -1;
    }
    pthread_mutex_unlock(&session->lock);
    release(env, session);
}

/* The two request signatures acquire sends, derived from the username (FNV-1a, two seeds). */
static jstring signature(JNIEnv *env, jstring username, unsigned int seed) {
    const char *text = (*env)->GetStringUTFChars(env, username, NULL);
    unsigned int hash = seed;
    for (const char *c = text; *c; c++) {
        hash = (hash ^ (unsigned char) *c) * 16777619u;
    }
    (*env)->ReleaseStringUTFChars(env, username, text);
    char out[9];
    snprintf(out, sizeof(out), "%08x", hash);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_fenvezo_lunavpn_logic_CharonVpnService_getS1(
        JNIEnv *env, jobject service, jstring username) {
    return signature(env, username, 2166136261u);
}

JNIEXPORT jstring JNICALL Java_com_fenvezo_lunavpn_logic_CharonVpnService_getS2(
        JNIEnv *env, jobject service, jstring username) {
    return signature(env, username, 374761393u);
}
