/*
 * Stand-in for the missing native library "sass3j" (the natives of
 * com.selnono.sass3j.jni.adapter.JSass3Adapter). The real library talks to a Sass3 server; this
 * one plays that server inside the process:
 *  - putC reads one request in the layout JMessageConverter writes, gives it a handle and queues
 *    the answers as callback records in the layout JniTibServiceTableCallbackRouter reads;
 *  - one small thread per adapter, attached to the JVM, hands the queued records to the adapter's
 *    processRawMessages(byte[], count) (the Java side waits for the connection answer after putC
 *    returns, so the answers cannot be given during putC);
 *  - a connection gets an ack (101), a status up (103) and a service up (107) for each service
 *    published so far; a publication keeps the item's last data and goes to the open
 *    subscriptions of its subject (104), and its service is announced up (107) the first time;
 *    a subscription gets the item's last data as an image (104), or a not-found response (reason
 *    17) when nothing was published on the subject; a contribution to a published item becomes
 *    the item's last data, goes to the open subscriptions of its subject as an update (104, type
 *    0) and gets an ack (105, code 0), and one to any other subject the contribution NAK (100,
 *    code 5); a dictionary request gets the dictionary NAK (100, code 6): there is no dictionary
 *    here.
 * The published items and the subscriptions are shared by all adapters of the process.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ADAPTERS 16

/* a growing byte buffer holding callback records */
typedef struct {
    unsigned char *p;
    int len;
    int cap;
    int count;
} Out;

typedef struct {
    int used;
    int stop;
    jobject obj;
    pthread_cond_t cond;
    Out queue;
} Adapter;

typedef struct Item {
    struct Item *next;
    char *subject;
    char *status;
    unsigned char *data;
    int dataLen;
    unsigned char *ent;
    int entLen;
} Item;

typedef struct Sub {
    struct Sub *next;
    int adapter;
    int conn;
    int req;
    int closure;
    char *subject;
} Sub;

typedef struct Conn {
    struct Conn *next;
    int adapter;
    int handle;
    int closure;
} Conn;

typedef struct Name {
    struct Name *next;
    char *name;
} Name;

static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Adapter adapters[MAX_ADAPTERS];
static int lastHandle = 0;
static Item *items;
static Sub *subs;
static Conn *conns;
static Name *services;

/* reading a request */

typedef struct {
    const unsigned char *p;
    int len;
    int pos;
} In;

static int readInt(In *in)
{
    int v;
    if (in->len - in->pos < 4)
        return 0;
    v = (int)(((unsigned)in->p[in->pos] << 24) | ((unsigned)in->p[in->pos + 1] << 16)
              | ((unsigned)in->p[in->pos + 2] << 8) | (unsigned)in->p[in->pos + 3]);
    in->pos += 4;
    return v;
}

/* a buffer or string: its bytes stay in the request, *len gets their count */
static const unsigned char *readBytes(In *in, int *len)
{
    const unsigned char *b;
    int n = readInt(in);
    if (n < 0 || in->len - in->pos < n)
        n = 0;
    b = in->p + in->pos;
    in->pos += n;
    *len = n;
    return b;
}

static char *readString(In *in)
{
    int n;
    const unsigned char *b = readBytes(in, &n);
    char *s = malloc(n + 1);
    memcpy(s, b, n);
    s[n] = 0;
    return s;
}

/* writing callback records */

static void writeRaw(Out *out, const void *b, int n)
{
    if (out->len + n > out->cap) {
        out->cap = (out->len + n) * 2 + 64;
        out->p = realloc(out->p, out->cap);
    }
    memcpy(out->p + out->len, b, n);
    out->len += n;
}

static void writeInt(Out *out, int v)
{
    unsigned char b[4];
    b[0] = (unsigned char)(v >> 24);
    b[1] = (unsigned char)(v >> 16);
    b[2] = (unsigned char)(v >> 8);
    b[3] = (unsigned char)v;
    writeRaw(out, b, 4);
}

static void writeBytes(Out *out, const void *b, int n)
{
    writeInt(out, n);
    if (n > 0)
        writeRaw(out, b, n);
}

static void writeString(Out *out, const char *s)
{
    writeBytes(out, s, (int)strlen(s));
}

/* starts a record on the queue of adapter a; the caller holds the lock and writes its body */
static Out *record(int a, int type, int conn, int req, int closure)
{
    Out *out = &adapters[a].queue;
    writeInt(out, type);
    writeInt(out, conn);
    writeInt(out, req);
    writeInt(out, closure);
    out->count++;
    pthread_cond_signal(&adapters[a].cond);
    return out;
}

/* 104 item response */
static void itemResponse(Sub *s, int msgType, int reason, const char *text, const unsigned char *data,
                         int dataLen, const unsigned char *ent, int entLen)
{
    Out *out = record(s->adapter, 104, s->conn, s->req, s->closure);
    writeInt(out, msgType);
    writeInt(out, reason);
    writeString(out, s->subject);
    writeString(out, s->subject);
    writeString(out, text);
    writeBytes(out, data, dataLen);
    writeBytes(out, ent, entLen);
}

static void serviceUp(Conn *c, const char *name)
{
    Out *out = record(c->adapter, 107, c->handle, c->handle, c->closure);
    writeInt(out, 1);
    writeString(out, name);
}

static Item *findItem(const char *subject)
{
    Item *i;
    for (i = items; i != NULL; i = i->next)
        if (strcmp(i->subject, subject) == 0)
            return i;
    return NULL;
}

static void keep(unsigned char **dst, int *dstLen, const unsigned char *b, int n)
{
    free(*dst);
    *dst = malloc(n > 0 ? n : 1);
    memcpy(*dst, b, n);
    *dstLen = n;
}

/* drops the subscriptions of adapter a that match conn (0: any) and req (0: any) */
static void dropSubs(int a, int conn, int req)
{
    Sub **p = &subs;
    while (*p != NULL) {
        Sub *s = *p;
        if (s->adapter == a && (conn == 0 || s->conn == conn) && (req == 0 || s->req == req)) {
            *p = s->next;
            free(s->subject);
            free(s);
        } else {
            p = &s->next;
        }
    }
}

static void dropConns(int a, int handle)
{
    Conn **p = &conns;
    while (*p != NULL) {
        Conn *c = *p;
        if (c->adapter == a && (handle == 0 || c->handle == handle)) {
            *p = c->next;
            free(c);
        } else {
            p = &c->next;
        }
    }
}

/* the request of handle id from adapter a; the caller holds the lock */
static void handleRequest(int a, int id, In *in)
{
    int type = readInt(in);
    int conn = readInt(in);
    int closure;
    readInt(in);
    closure = readInt(in);

    switch (type) {
    case 0: { /* connection: service, network and daemon of the sessions are not needed here */
        Conn *c = malloc(sizeof(Conn));
        Name *n;
        Out *out;
        c->adapter = a;
        c->handle = id;
        c->closure = closure;
        c->next = conns;
        conns = c;
        record(a, 101, id, id, closure);
        out = record(a, 103, id, id, closure);
        writeInt(out, 0);
        writeString(out, "connected");
        for (n = services; n != NULL; n = n->next)
            serviceUp(c, n->name);
        break;
    }
    case 1: /* connection end */
        dropSubs(a, conn, 0);
        dropConns(a, conn);
        break;
    case 2: { /* item subscription */
        Sub *s = malloc(sizeof(Sub));
        int snapshot;
        Item *i;
        s->adapter = a;
        s->conn = conn;
        s->req = id;
        s->closure = closure;
        s->subject = readString(in);
        snapshot = readInt(in);
        i = findItem(s->subject);
        if (i != NULL)
            itemResponse(s, snapshot ? 2 : 1, 0, i->status, i->data, i->dataLen, i->ent, i->entLen);
        else
            itemResponse(s, 4, 17, "not found", NULL, 0, NULL, 0);
        if (snapshot) {
            free(s->subject);
            free(s);
        } else {
            s->next = subs;
            subs = s;
        }
        break;
    }
    case 3: /* item close */
        dropSubs(a, conn, readInt(in));
        break;
    case 4: { /* item publication */
        int msgType = readInt(in);
        int recStatus = readInt(in);
        char *subject = readString(in);
        char *status = readString(in);
        int dataLen, entLen;
        const unsigned char *data, *ent;
        Item *i;
        Sub *s;
        Name *n;
        char *dot;
        readInt(in); /* group id */
        readInt(in); /* publisher id */
        data = readBytes(in, &dataLen);
        ent = readBytes(in, &entLen);

        i = findItem(subject);
        if (i == NULL) {
            i = calloc(1, sizeof(Item));
            i->subject = strdup(subject);
            i->next = items;
            items = i;
        }
        free(i->status);
        i->status = strdup(status);
        /* permission data comes without data, and data without permission data: keep the other */
        if (dataLen > 0)
            keep(&i->data, &i->dataLen, data, dataLen);
        if (entLen > 0)
            keep(&i->ent, &i->entLen, ent, entLen);

        for (s = subs; s != NULL; s = s->next)
            if (strcmp(s->subject, subject) == 0)
                itemResponse(s, msgType, recStatus, status, data, dataLen, ent, entLen);

        /* the service is the subject's first part */
        dot = strchr(subject, '.');
        if (dot != NULL)
            *dot = 0;
        for (n = services; n != NULL; n = n->next)
            if (strcmp(n->name, subject) == 0)
                break;
        if (n == NULL) {
            Conn *c;
            n = malloc(sizeof(Name));
            n->name = strdup(subject);
            n->next = services;
            services = n;
            for (c = conns; c != NULL; c = c->next)
                serviceUp(c, n->name);
        }
        free(subject);
        free(status);
        break;
    }
    case 5: { /* item contribution */
        char *subject = readString(in);
        int dataLen;
        const unsigned char *data = readBytes(in, &dataLen);
        Item *i = findItem(subject);
        Sub *s;
        Out *out;

        if (i == NULL) {
            out = record(a, 100, conn, id, closure);
            writeInt(out, 5);
            writeString(out, "not found");
            free(subject);
            break;
        }
        if (dataLen > 0)
            keep(&i->data, &i->dataLen, data, dataLen);
        for (s = subs; s != NULL; s = s->next)
            if (strcmp(s->subject, subject) == 0)
                itemResponse(s, 0, 0, i->status, data, dataLen, NULL, 0);
        out = record(a, 105, conn, id, closure);
        writeInt(out, 0);
        writeBytes(out, NULL, 0);
        free(subject);
        break;
    }
    case 6: { /* data dictionary */
        Out *out = record(a, 100, conn, id, closure);
        writeInt(out, 6);
        writeString(out, "no data dictionary available");
        break;
    }
    }
}

/* hands the queued records of one adapter to its processRawMessages */
static void *deliver(void *arg)
{
    int a = (int)(long)arg;
    Adapter *ad = &adapters[a];
    JNIEnv *env;
    jmethodID process;
    jclass cls;

    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK)
        return NULL;
    cls = (*env)->GetObjectClass(env, ad->obj);
    process = (*env)->GetMethodID(env, cls, "processRawMessages", "([BI)V");
    (*env)->DeleteLocalRef(env, cls);

    pthread_mutex_lock(&lock);
    for (;;) {
        Out batch;
        jbyteArray array;
        while (!ad->stop && ad->queue.count == 0)
            pthread_cond_wait(&ad->cond, &lock);
        if (ad->stop)
            break;
        batch = ad->queue;
        memset(&ad->queue, 0, sizeof(Out));
        pthread_mutex_unlock(&lock);

        array = (*env)->NewByteArray(env, batch.len);
        if (array != NULL) {
            (*env)->SetByteArrayRegion(env, array, 0, batch.len, (const jbyte *)batch.p);
            (*env)->CallVoidMethod(env, ad->obj, process, array, batch.count);
            (*env)->DeleteLocalRef(env, array);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        free(batch.p);
        pthread_mutex_lock(&lock);
    }
    free(ad->queue.p);
    memset(&ad->queue, 0, sizeof(Out));
    (*env)->DeleteGlobalRef(env, ad->obj);
    ad->obj = NULL;
    pthread_cond_destroy(&ad->cond);
    ad->used = 0;
    pthread_mutex_unlock(&lock);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_selnono_sass3j_jni_adapter_JSass3Adapter_initializeC
    (JNIEnv *env, jobject self, jobject initializeObj, jint sessionMode)
{
    int a;
    pthread_t thread;

    if (jvm == NULL)
        (*env)->GetJavaVM(env, &jvm);
    pthread_mutex_lock(&lock);
    for (a = 0; a < MAX_ADAPTERS && adapters[a].used; a++)
        ;
    if (a == MAX_ADAPTERS) {
        pthread_mutex_unlock(&lock);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), "sass3j: too many adapters");
        return 0;
    }
    memset(&adapters[a], 0, sizeof(Adapter));
    adapters[a].used = 1;
    adapters[a].obj = (*env)->NewGlobalRef(env, self);
    pthread_cond_init(&adapters[a].cond, NULL);
    if (pthread_create(&thread, NULL, deliver, (void *)(long)a) != 0) {
        (*env)->DeleteGlobalRef(env, adapters[a].obj);
        pthread_cond_destroy(&adapters[a].cond);
        adapters[a].used = 0;
        pthread_mutex_unlock(&lock);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), "sass3j: no thread");
        return 0;
    }
    pthread_detach(thread);
    pthread_mutex_unlock(&lock);
    return a + 1;
}

JNIEXPORT jint JNICALL Java_com_selnono_sass3j_jni_adapter_JSass3Adapter_putC
    (JNIEnv *env, jobject self, jint handle, jbyteArray buf, jint length)
{
    int a = handle - 1;
    int id;
    In in;
    unsigned char *bytes;

    if (a < 0 || a >= MAX_ADAPTERS || length < 0)
        return 0;
    bytes = malloc(length > 0 ? length : 1);
    (*env)->GetByteArrayRegion(env, buf, 0, length, (jbyte *)bytes);
    if ((*env)->ExceptionCheck(env)) {
        free(bytes);
        return 0;
    }
    in.p = bytes;
    in.len = length;
    in.pos = 0;

    pthread_mutex_lock(&lock);
    if (!adapters[a].used || adapters[a].stop) {
        pthread_mutex_unlock(&lock);
        free(bytes);
        return 0;
    }
    id = ++lastHandle;
    handleRequest(a, id, &in);
    pthread_mutex_unlock(&lock);
    free(bytes);
    return id;
}

JNIEXPORT void JNICALL Java_com_selnono_sass3j_jni_adapter_JSass3Adapter_shutdownC
    (JNIEnv *env, jobject self, jint handle)
{
    int a = handle - 1;

    if (a < 0 || a >= MAX_ADAPTERS)
        return;
    pthread_mutex_lock(&lock);
    if (adapters[a].used && !adapters[a].stop) {
        /* the thread is not waited for: a callback it runs may be waiting for the adapter */
        adapters[a].stop = 1;
        pthread_cond_signal(&adapters[a].cond);
        dropSubs(a, 0, 0);
        dropConns(a, 0);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_selnono_sass3j_jni_adapter_JSass3Adapter_getSass3jMajorVersion
    (JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "1");
}

JNIEXPORT jstring JNICALL Java_com_selnono_sass3j_jni_adapter_JSass3Adapter_getSass3jMinorVersion
    (JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "1");
}

JNIEXPORT jstring JNICALL Java_com_selnono_sass3j_jni_adapter_JSass3Adapter_getSass3jFrozenNode
    (JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "5.0.F7");
}
