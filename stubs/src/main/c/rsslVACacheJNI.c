/*
 * Stand-in for the missing native library rsslVACacheJNI, used by the payload cache
 * (com.dortevan.rfa.valueadd.cache). It keeps the cache in this process, plainly:
 * - buffers: malloc'd blocks handed to Java as direct ByteBuffers (CacheBuffer);
 * - field dictionary: the FIDs and RWF types read from the encoded RDM field dictionary
 *   refresh (series of set-defined element lists) that RFACacheFidDB passes in;
 * - cache: a list of entries, bounded by CacheConfig.maxItems() when that is not 0;
 * - entry: the field list of the applied messages, kept as fid -> encoded field data in order
 *   of first arrival. A refresh with the clear-cache flag empties it first; refreshes and
 *   updates then replace or append their fields. Only field lists with standard entries are
 *   cached, and every FID must be in the dictionary bound to the cache;
 * - retrieve: re-encodes the whole field list (RWF layout: flags, optional info, count,
 *   entries of fid + length + data) into the caller's buffer, or returns -21 when it does not
 *   fit into the fragment size. The payload is always given as one fragment and the cursor is
 *   marked complete.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define RET_SUCCESS 0
#define RET_FAILURE (-1)
#define RET_BUFFER_TOO_SMALL (-21)

/* RWF message classes, data formats and flags that the cache reads */
#define MSG_REFRESH 2
#define MSG_STATUS 3
#define MSG_UPDATE 4
#define FORMAT_NO_DATA 0
#define FORMAT_ELEMENT_LIST 5
#define FORMAT_FIELD_LIST 4
#define FORMAT_SERIES 10
#define REFRESH_CLEAR_CACHE 0x100
#define DOMAIN_DICTIONARY 5

typedef struct {
	int capacity;
	unsigned char data[];
} Buffer;

typedef struct {
	int count;
	short *fids;
	unsigned char *types;
} FidDb;

typedef struct {
	short fid;
	int length;
	unsigned char *data;
} Field;

struct Cache;

typedef struct Entry {
	struct Cache *cache;
	struct Entry *next;
	int infoLength;
	unsigned char info[256];
	int count;
	int capacity;
	Field *fields;
} Entry;

typedef struct Cache {
	int maxItems;
	int entryCount;
	FidDb *fidDb;
	Entry *entries;
} Cache;

/* A retrieve always gives the whole payload, so a cursor keeps no position. */
typedef struct {
	int unused;
} Cursor;

static jfieldID fidBufPtr, fidBufLength, fidBufData, fidErrText, fidErrId;
static jmethodID midMaxItems, midSetDataLength, midSetComplete;

static void setError(JNIEnv *env, jobject error, const char *text)
{
	if (error == NULL)
		return;
	(*env)->SetObjectField(env, error, fidErrText, (*env)->NewStringUTF(env, text));
	(*env)->SetIntField(env, error, fidErrId, RET_FAILURE);
}

/* readers over [pos, end); each returns -1 when the data runs out */
typedef struct {
	const unsigned char *pos;
	const unsigned char *end;
} Reader;

static int readU8(Reader *r)
{
	if (r->pos >= r->end)
		return -1;
	return *r->pos++;
}

static int readU16(Reader *r)
{
	if (r->end - r->pos < 2)
		return -1;
	r->pos += 2;
	return (r->pos[-2] << 8) | r->pos[-1];
}

static int readU15rb(Reader *r)
{
	int b = readU8(r);
	if (b < 0 || (b & 0x80) == 0)
		return b;
	int b2 = readU8(r);
	return b2 < 0 ? -1 : ((b & 0x7f) << 8) | b2;
}

static int readU16ob(Reader *r)
{
	int b = readU8(r);
	return b == 0xFE ? readU16(r) : b;
}

static int skip(Reader *r, int n)
{
	if (n < 0 || r->end - r->pos < n)
		return -1;
	r->pos += n;
	return 0;
}

/* Finds the payload of an encoded message: [header length u16][class][domain][stream id u32]
   [flags u15rb][container format] ... and the payload after the header up to the end. */
static int parseMsg(const unsigned char *data, int length, int *msgClass, int *domain, int *flags,
		int *format, Reader *payload)
{
	Reader r = { data, data + length };
	int headerLength = readU16(&r);
	if (headerLength < 0 || headerLength + 2 > length)
		return -1;
	*msgClass = readU8(&r) & 0x1F;
	*domain = readU8(&r);
	if (skip(&r, 4) < 0)
		return -1;
	*flags = readU15rb(&r);
	*format = readU8(&r);
	if (*format < 0)
		return -1;
	payload->pos = data + 2 + headerLength;
	payload->end = data + length;
	return 0;
}

static int fidDbType(FidDb *db, short fid)
{
	for (int i = 0; i < db->count; i++)
		if (db->fids[i] == fid)
			return db->types[i];
	return -1;
}

/* length of a set-defined primitive of the given type, as the Java decoder reads it */
static int setTypeLength(int type, Reader *r)
{
	switch (type) {
	case 64: case 65: return 1;
	case 66: case 67: return 2;
	case 68: case 69: case 72: case 76: return 4;
	case 70: case 71: case 73: case 84: return 8;
	case 77: return 3;
	case 78: return 5;
	case 79: case 83: return 7;
	case 80: return 9;
	case 81: return 11;
	case 82: return 12;
	case 74: case 75: {
		if (r->pos >= r->end)
			return -1;
		signed char b = (signed char)*r->pos;
		if (b & 32)
			return 1;
		return type == 74 ? 1 + ((b >> 6) & 3) + 1 : 1 + ((b >> 5) & 6) + 2;
	}
	default:
		return type < 64 || type >= 128 ? readU16ob(r) : type;
	}
}

/* one element list definition, enough to walk the dictionary's set-defined entries */
#define MAX_DEF_ELEMENTS 32
typedef struct {
	int count;
	int fidIndex;
	int rwfTypeIndex;
	unsigned char types[MAX_DEF_ELEMENTS];
} ListDef;

static int nameIs(Reader *r, int length, const char *name)
{
	return (int)strlen(name) == length && memcmp(r->pos, name, length) == 0;
}

/* Loads the FIDs and RWF types of an RDM field dictionary refresh into db. */
static const char *loadFidDb(FidDb *db, const unsigned char *data, int length)
{
	int msgClass, domain, flags, format;
	Reader r;
	if (parseMsg(data, length, &msgClass, &domain, &flags, &format, &r) < 0)
		return "Invalid dictionary message";
	if (msgClass != MSG_REFRESH || domain != DOMAIN_DICTIONARY || format != FORMAT_SERIES)
		return "Dictionary message is not a field dictionary refresh";

	int seriesFlags = readU8(&r);
	int containerFormat = readU8(&r);
	if (containerFormat != FORMAT_ELEMENT_LIST || (seriesFlags & 1) == 0)
		return "Field dictionary series carries no element list definitions";

	ListDef def = { 0, -1, -1, { 0 } };
	int defsLength = readU15rb(&r);
	Reader defs = { r.pos, r.pos + defsLength };
	if (skip(&r, defsLength) < 0 || readU8(&defs) < 0 || readU8(&defs) < 1 || readU15rb(&defs) < 0)
		return "Invalid element list definitions";
	def.count = readU8(&defs);
	if (def.count < 0 || def.count > MAX_DEF_ELEMENTS)
		return "Invalid element list definitions";
	for (int i = 0; i < def.count; i++) {
		int nameLength = readU15rb(&defs);
		if (nameLength < 0 || defs.end - defs.pos < nameLength + 1)
			return "Invalid element list definitions";
		if (nameIs(&defs, nameLength, "FID"))
			def.fidIndex = i;
		else if (nameIs(&defs, nameLength, "RWFTYPE"))
			def.rwfTypeIndex = i;
		skip(&defs, nameLength);
		def.types[i] = (unsigned char)readU8(&defs);
	}
	if (def.fidIndex < 0 || def.rwfTypeIndex < 0 || def.types[def.fidIndex] != 66)
		return "Element list definitions name no FID and RWFTYPE";

	if (seriesFlags & 2) {
		if (skip(&r, readU15rb(&r)) < 0)
			return "Invalid series summary data";
	}
	if (seriesFlags & 4) {
		static const int extra[4] = { 0, 2, 1, 3 };	/* u30rb count hint: top two bits */
		int b = readU8(&r);
		if (b < 0 || skip(&r, extra[b >> 6]) < 0)
			return "Invalid series count hint";
	}
	int count = readU16(&r);
	if (count < 0)
		return "Invalid series";

	short *fids = malloc(sizeof(short) * (count + 1));
	unsigned char *types = malloc(count + 1);
	int loaded = 0;
	for (int n = 0; n < count; n++) {
		int entryLength = readU16ob(&r);
		Reader e = { r.pos, r.pos + entryLength };
		if (skip(&r, entryLength) < 0)
			break;
		int listFlags = readU8(&e);
		if (listFlags < 0 || (listFlags & 2) == 0)
			break;
		if (listFlags & 1)
			skip(&e, readU8(&e));
		if (listFlags & 4)
			readU15rb(&e);
		if (listFlags & 8)
			e.end = e.pos + readU15rb(&e);
		int fid = 0, rwfType = -1;
		for (int i = 0; i < def.count; i++) {
			int size = setTypeLength(def.types[i], &e);
			if (size < 0 || e.end - e.pos < size)
				break;
			if (i == def.fidIndex)
				fid = (short)((e.pos[0] << 8) | e.pos[1]);
			else if (i == def.rwfTypeIndex)
				rwfType = size == 1 ? e.pos[0] : size == 2 ? ((e.pos[0] << 8) | e.pos[1]) : -1;
			e.pos += size;
		}
		if (rwfType < 0)
			break;
		fids[loaded] = (short)fid;
		types[loaded] = (unsigned char)rwfType;
		loaded++;
	}
	if (loaded != count) {
		free(fids);
		free(types);
		return "Invalid field dictionary entry";
	}
	free(db->fids);
	free(db->types);
	db->fids = fids;
	db->types = types;
	db->count = loaded;
	return NULL;
}

static void clearEntry(Entry *entry)
{
	for (int i = 0; i < entry->count; i++)
		free(entry->fields[i].data);
	entry->count = 0;
	entry->infoLength = 0;
}

static void freeEntry(Entry *entry)
{
	clearEntry(entry);
	free(entry->fields);
	free(entry);
}

static void unlinkEntry(Entry *entry)
{
	Cache *cache = entry->cache;
	for (Entry **p = &cache->entries; *p != NULL; p = &(*p)->next) {
		if (*p == entry) {
			*p = entry->next;
			cache->entryCount--;
			return;
		}
	}
}

static void setField(Entry *entry, short fid, const unsigned char *data, int length)
{
	Field *field = NULL;
	for (int i = 0; i < entry->count; i++)
		if (entry->fields[i].fid == fid)
			field = &entry->fields[i];
	if (field == NULL) {
		if (entry->count == entry->capacity) {
			entry->capacity = entry->capacity == 0 ? 16 : entry->capacity * 2;
			entry->fields = realloc(entry->fields, sizeof(Field) * entry->capacity);
		}
		field = &entry->fields[entry->count++];
		field->fid = fid;
	} else {
		free(field->data);
	}
	field->data = malloc(length > 0 ? length : 1);
	memcpy(field->data, data, length);
	field->length = length;
}

/* Checks the whole field list first, so a failed apply leaves the entry as it was. */
static const char *applyFieldList(Entry *entry, Reader *r, int clear, char *text)
{
	FidDb *db = entry->cache->fidDb;
	int flags = readU8(r);
	int infoLength = 0;
	const unsigned char *info = NULL;
	if (flags < 0)
		return "Invalid field list";
	if (flags & 2)
		return "Set-defined field list data is not cached";
	if (flags & 1) {
		infoLength = readU8(r);
		info = r->pos;
		if (skip(r, infoLength) < 0)
			return "Invalid field list info";
	}
	int count = (flags & 8) ? readU16(r) : 0;
	const unsigned char *entries = r->pos;
	for (int i = 0; i < count; i++) {
		int hi = readU8(r), lo = readU8(r);
		short fid = (short)((hi << 8) | lo);
		if (lo < 0 || skip(r, readU16ob(r)) < 0)
			return "Invalid field entry";
		if (fidDbType(db, fid) < 0) {
			sprintf(text, "Field %d is not in the dictionary bound to the cache", fid);
			return text;
		}
	}

	if (clear)
		clearEntry(entry);
	if (info != NULL) {
		memcpy(entry->info, info, infoLength);
		entry->infoLength = infoLength;
	}
	r->pos = entries;
	for (int i = 0; i < count; i++) {
		short fid = (short)readU16(r);
		int length = readU16ob(r);
		setField(entry, fid, r->pos, length);
		r->pos += length;
	}
	return NULL;
}

static int encodedLength(Entry *entry)
{
	int length = 1 + (entry->infoLength > 0 ? 1 + entry->infoLength : 0) + 2;
	for (int i = 0; i < entry->count; i++)
		length += 2 + (entry->fields[i].length < 0xFE ? 1 : 3) + entry->fields[i].length;
	return length;
}

static void encodeFieldList(Entry *entry, unsigned char *out)
{
	*out++ = (unsigned char)(8 | (entry->infoLength > 0 ? 1 : 0));
	if (entry->infoLength > 0) {
		*out++ = (unsigned char)entry->infoLength;
		memcpy(out, entry->info, entry->infoLength);
		out += entry->infoLength;
	}
	*out++ = (unsigned char)(entry->count >> 8);
	*out++ = (unsigned char)entry->count;
	for (int i = 0; i < entry->count; i++) {
		Field *f = &entry->fields[i];
		*out++ = (unsigned char)((unsigned short)f->fid >> 8);
		*out++ = (unsigned char)f->fid;
		if (f->length < 0xFE) {
			*out++ = (unsigned char)f->length;
		} else {
			*out++ = 0xFE;
			*out++ = (unsigned char)(f->length >> 8);
			*out++ = (unsigned char)f->length;
		}
		memcpy(out, f->data, f->length);
		out += f->length;
	}
}

/* PayloadCacheImpl */

JNIEXPORT jint JNICALL Java_com_dortevan_rfa_valueadd_cache_PayloadCacheImpl_upaInitializeJNICache(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "com/dortevan/rssl/transport/CacheBuffer");
	if (c == NULL)
		return RET_FAILURE;
	fidBufPtr = (*env)->GetFieldID(env, c, "_upaBufferCPtr", "J");
	fidBufLength = (*env)->GetFieldID(env, c, "_length", "I");
	fidBufData = (*env)->GetFieldID(env, c, "_data", "Ljava/nio/ByteBuffer;");
	c = (*env)->FindClass(env, "com/dortevan/rssl/transport/RsslError");
	if (c == NULL)
		return RET_FAILURE;
	fidErrText = (*env)->GetFieldID(env, c, "text", "Ljava/lang/String;");
	fidErrId = (*env)->GetFieldID(env, c, "errorId", "I");
	c = (*env)->FindClass(env, "com/dortevan/rfa/valueadd/cache/CacheConfig");
	if (c == NULL)
		return RET_FAILURE;
	midMaxItems = (*env)->GetMethodID(env, c, "maxItems", "()I");
	c = (*env)->FindClass(env, "com/dortevan/rfa/valueadd/cache/PayloadCursorImpl");
	if (c == NULL)
		return RET_FAILURE;
	midSetDataLength = (*env)->GetMethodID(env, c, "setDataLength", "(I)V");
	midSetComplete = (*env)->GetMethodID(env, c, "setComplete", "(Z)V");
	return RET_SUCCESS;
}

JNIEXPORT jlong JNICALL Java_com_dortevan_rfa_valueadd_cache_PayloadCacheImpl_upaCreateRsslBuffer(JNIEnv *env, jobject self,
		jobject bufInfo, jlong size, jobject error)
{
	Buffer *buffer = size < 0 || size > 0x7fffffff ? NULL : malloc(sizeof(Buffer) + (size_t)size);
	if (buffer == NULL) {
		setError(env, error, "Unable to allocate a cache buffer");
		return 0;
	}
	buffer->capacity = (int)size;
	jobject data = (*env)->NewDirectByteBuffer(env, buffer->data, size);
	if (data == NULL) {
		free(buffer);
		return 0;
	}
	(*env)->SetObjectField(env, bufInfo, fidBufData, data);
	(*env)->SetIntField(env, bufInfo, fidBufLength, (jint)size);
	(*env)->SetLongField(env, bufInfo, fidBufPtr, (jlong)(intptr_t)buffer);
	return (jlong)(intptr_t)buffer;
}

JNIEXPORT jlong JNICALL Java_com_dortevan_rfa_valueadd_cache_PayloadCacheImpl_upaCreateCache(JNIEnv *env, jobject self,
		jobject config, jobject error)
{
	Cache *cache = calloc(1, sizeof(Cache));
	if (cache == NULL) {
		setError(env, error, "Unable to allocate the cache");
		return 0;
	}
	cache->maxItems = (*env)->CallIntMethod(env, config, midMaxItems);
	return (jlong)(intptr_t)cache;
}

JNIEXPORT jlong JNICALL Java_com_dortevan_rfa_valueadd_cache_PayloadCacheImpl_upaDestroyAllEntries(JNIEnv *env, jobject self,
		jlong cachePtr)
{
	Cache *cache = (Cache *)(intptr_t)cachePtr;
	if (cache == NULL)
		return RET_FAILURE;
	while (cache->entries != NULL) {
		Entry *entry = cache->entries;
		cache->entries = entry->next;
		freeEntry(entry);
	}
	cache->entryCount = 0;
	return RET_SUCCESS;
}

JNIEXPORT void JNICALL Java_com_dortevan_rfa_valueadd_cache_PayloadCacheImpl_upaDestroyCache(JNIEnv *env, jobject self,
		jlong cachePtr)
{
	Java_com_dortevan_rfa_valueadd_cache_PayloadCacheImpl_upaDestroyAllEntries(env, self, cachePtr);
	free((Cache *)(intptr_t)cachePtr);
}

JNIEXPORT jint JNICALL Java_com_dortevan_rfa_valueadd_cache_PayloadCacheImpl_upaSetFidDbWithCache(JNIEnv *env, jobject self,
		jlong cachePtr, jlong dictPtr, jstring dictKey, jobject error)
{
	Cache *cache = (Cache *)(intptr_t)cachePtr;
	FidDb *db = (FidDb *)(intptr_t)dictPtr;
	if (cache == NULL || db == NULL || db->count == 0) {
		setError(env, error, "No loaded field dictionary to set with the cache");
		return RET_FAILURE;
	}
	cache->fidDb = db;
	return RET_SUCCESS;
}

JNIEXPORT jlong JNICALL Java_com_dortevan_rfa_valueadd_cache_PayloadCacheImpl_upaCreateCacheEntry(JNIEnv *env, jobject self,
		jlong cachePtr, jobject error)
{
	Cache *cache = (Cache *)(intptr_t)cachePtr;
	if (cache->maxItems > 0 && cache->entryCount >= cache->maxItems) {
		char text[80];
		sprintf(text, "The cache already holds its maximum of %d entries", cache->maxItems);
		setError(env, error, text);
		return 0;
	}
	Entry *entry = calloc(1, sizeof(Entry));
	entry->cache = cache;
	entry->next = cache->entries;
	cache->entries = entry;
	cache->entryCount++;
	return (jlong)(intptr_t)entry;
}

/* RFACacheFidDB */

JNIEXPORT jlong JNICALL Java_com_dortevan_rfa_valueadd_cache_RFACacheFidDB_upaCreateFIDDictionary(JNIEnv *env, jobject self,
		jstring name)
{
	return (jlong)(intptr_t)calloc(1, sizeof(FidDb));
}

JNIEXPORT jint JNICALL Java_com_dortevan_rfa_valueadd_cache_RFACacheFidDB_upaReleaseFIDDictionary(JNIEnv *env, jobject self,
		jlong dictPtr)
{
	FidDb *db = (FidDb *)(intptr_t)dictPtr;
	if (db == NULL)
		return RET_FAILURE;
	free(db->fids);
	free(db->types);
	free(db);
	return RET_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_dortevan_rfa_valueadd_cache_RFACacheFidDB_upaLoadDictionaryFromBuffer(JNIEnv *env, jobject self,
		jlong dictPtr, jlong bufPtr, jint length, jobject error)
{
	Buffer *buffer = (Buffer *)(intptr_t)bufPtr;
	const char *text = loadFidDb((FidDb *)(intptr_t)dictPtr, buffer->data, length);
	if (text != NULL) {
		setError(env, error, text);
		return RET_FAILURE;
	}
	return RET_SUCCESS;
}

/* PayloadEntryImpl */

JNIEXPORT jint JNICALL Java_com_dortevan_rfa_valueadd_cache_PayloadEntryImpl_upaApply(JNIEnv *env, jobject self,
		jlong itemPtr, jlong bufPtr, jint length, jint major, jint minor, jobject error)
{
	Entry *entry = (Entry *)(intptr_t)itemPtr;
	Buffer *buffer = (Buffer *)(intptr_t)bufPtr;
	int msgClass, domain, flags, format;
	Reader payload;
	char text[96];
	const char *failure = NULL;

	if (entry->cache->fidDb == NULL)
		failure = "No field dictionary is bound to the cache";
	else if (parseMsg(buffer->data, length, &msgClass, &domain, &flags, &format, &payload) < 0)
		failure = "Invalid message";
	else if (msgClass != MSG_REFRESH && msgClass != MSG_UPDATE && msgClass != MSG_STATUS) {
		sprintf(text, "Message class %d cannot be applied to a cache entry", msgClass);
		failure = text;
	}
	else if (format == FORMAT_NO_DATA)
		return RET_SUCCESS;
	else if (format != FORMAT_FIELD_LIST) {
		sprintf(text, "Payload format %d is not cached; only field lists are", format);
		failure = text;
	}
	else
		failure = applyFieldList(entry, &payload,
				msgClass == MSG_REFRESH && (flags & REFRESH_CLEAR_CACHE) != 0, text);

	if (failure != NULL) {
		setError(env, error, failure);
		return RET_FAILURE;
	}
	return RET_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_dortevan_rfa_valueadd_cache_PayloadEntryImpl_upaRetrieve(JNIEnv *env, jobject self,
		jlong itemPtr, jlong bufPtr, jint fragmentSize, jint major, jint minor, jobject cursor, jlong cursorPtr,
		jobject error)
{
	Entry *entry = (Entry *)(intptr_t)itemPtr;
	Buffer *buffer = (Buffer *)(intptr_t)bufPtr;
	int room = fragmentSize < buffer->capacity ? fragmentSize : buffer->capacity;
	int length = encodedLength(entry);
	if (length > room) {
		char text[96];
		sprintf(text, "The payload needs %d bytes but the fragment holds %d", length, room);
		setError(env, error, text);
		return RET_BUFFER_TOO_SMALL;
	}
	encodeFieldList(entry, buffer->data);
	(*env)->CallVoidMethod(env, cursor, midSetDataLength, length);
	(*env)->CallVoidMethod(env, cursor, midSetComplete, JNI_TRUE);
	return RET_SUCCESS;
}

JNIEXPORT void JNICALL Java_com_dortevan_rfa_valueadd_cache_PayloadEntryImpl_upaClearEntry(JNIEnv *env, jobject self,
		jlong itemPtr)
{
	clearEntry((Entry *)(intptr_t)itemPtr);
}

JNIEXPORT void JNICALL Java_com_dortevan_rfa_valueadd_cache_PayloadEntryImpl_upaDestroyEntry(JNIEnv *env, jobject self,
		jlong itemPtr)
{
	Entry *entry = (Entry *)(intptr_t)itemPtr;
	unlinkEntry(entry);
	freeEntry(entry);
}

/* PayloadCursorImpl */

JNIEXPORT jlong JNICALL Java_com_dortevan_rfa_valueadd_cache_PayloadCursorImpl_upaCreateCursor(JNIEnv *env, jobject self)
{
	return (jlong)(intptr_t)calloc(1, sizeof(Cursor));
}

JNIEXPORT void JNICALL Java_com_dortevan_rfa_valueadd_cache_PayloadCursorImpl_upaDestroyCursor(JNIEnv *env, jobject self,
		jlong cursorPtr)
{
	free((Cursor *)(intptr_t)cursorPtr);
}

JNIEXPORT void JNICALL Java_com_dortevan_rfa_valueadd_cache_PayloadCursorImpl_upaClearCursor(JNIEnv *env, jobject self,
		jlong cursorPtr)
{
	/* nothing to reset: see Cursor */
}
