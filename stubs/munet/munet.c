/*
 * Stand-in for libmunet, the client's native network library, which is not in this repository.
 * It keeps one session in memory and plays the game's servers itself: a small server list,
 * accounts made at their first login, up to 5 characters per account, and entering the world.
 * It exports exactly the native methods that LoginActivity and MuActivity declare.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_ACCOUNTS 64
#define MAX_SLOTS 5
#define MAX_TEXT 128
#define MG_CODE 0x30
#define MG_UNLOCK_LEVEL 220

typedef struct {
    int code;
    const char *name;
    int capacity;
} Server;

static const Server SERVERS[] = {{1, "Servidor 1", 100}, {2, "Servidor 2", 100}};
#define SERVER_COUNT ((int) (sizeof(SERVERS) / sizeof(SERVERS[0])))

typedef struct {
    int used;
    char name[MAX_TEXT];
    int level;
    int classId;
    int map, x, y;
} Character;

typedef struct {
    char name[MAX_TEXT];
    jchar password[MAX_TEXT];
    jsize passwordLength;
    Character characters[MAX_SLOTS];
} Account;

/* The servers' side: the accounts and their characters outlive a session. */
static Account accounts[MAX_ACCOUNTS];
static int accountCount;

/* The session. */
static const char *state = "IDLE";
static char status[8 * MAX_TEXT] = "Sem sessão.";
static char installation[MAX_TEXT];
static int server = -1;
static Account *current;
static Character *inWorld;

static jstring text(JNIEnv *env, const char *value) {
    return (*env)->NewStringUTF(env, value);
}

/* Copies a Java string as (modified) UTF-8, cut to the buffer. */
static void copyString(JNIEnv *env, jstring value, char *buffer, size_t size) {
    buffer[0] = '\0';
    if (value == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void endSession(void) {
    state = "IDLE";
    server = -1;
    current = NULL;
    inWorld = NULL;
    installation[0] = '\0';
}

static int isFile(const char *folder, const char *name) {
    char path[4 * MAX_TEXT];
    struct stat info;
    snprintf(path, sizeof(path), "%s/%s", folder, name);
    return stat(path, &info) == 0 && S_ISREG(info.st_mode);
}

/* Names follow Java's rules (LoginActivity.nameProblem): 1 to 10 code points, letters or digits. */
static int validName(JNIEnv *env, jstring name) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jclass character = (*env)->FindClass(env, "java/lang/Character");
    jmethodID codePointCount = (*env)->GetMethodID(env, string, "codePointCount", "(II)I");
    jmethodID codePointAt = (*env)->GetMethodID(env, string, "codePointAt", "(I)I");
    jmethodID isLetterOrDigit = (*env)->GetStaticMethodID(env, character, "isLetterOrDigit", "(I)Z");
    jmethodID charCount = (*env)->GetStaticMethodID(env, character, "charCount", "(I)I");
    jint length = (*env)->GetStringLength(env, name);
    jint count = (*env)->CallIntMethod(env, name, codePointCount, 0, length);
    if (count < 1 || count > 10) return 0;
    for (jint i = 0; i < length;) {
        jint point = (*env)->CallIntMethod(env, name, codePointAt, i);
        if (!(*env)->CallStaticBooleanMethod(env, character, isLetterOrDigit, point)) return 0;
        i += (*env)->CallStaticIntMethod(env, character, charCount, point);
    }
    return 1;
}

/* Whether any account on the server has a character of this name, case ignored. */
static int nameTaken(JNIEnv *env, jstring name) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID equalsIgnoreCase = (*env)->GetMethodID(env, string, "equalsIgnoreCase", "(Ljava/lang/String;)Z");
    for (int a = 0; a < accountCount; a++) {
        for (int s = 0; s < MAX_SLOTS; s++) {
            Character *character = &accounts[a].characters[s];
            if (!character->used) continue;
            jstring other = text(env, character->name);
            jboolean same = (*env)->CallBooleanMethod(env, name, equalsIgnoreCase, other);
            (*env)->DeleteLocalRef(env, other);
            if (same) return 1;
        }
    }
    return 0;
}

static jstring refuse(JNIEnv *env, const char *reason) {
    snprintf(status, sizeof(status), "%s", reason);
    return text(env, reason);
}

static jstring describe(JNIEnv *env) {
    char diagnostics[2 * MAX_TEXT] = "sem sessão";
    if (installation[0] != '\0') {
        snprintf(diagnostics, sizeof(diagnostics), "instalação %s%s%s", installation,
                 server >= 0 ? " · " : "", server >= 0 ? SERVERS[server].name : "");
    }
    char value[12 * MAX_TEXT];
    snprintf(value, sizeof(value), "%s\n%s\n%s", state, status, diagnostics);
    return text(env, value);
}

JNIEXPORT jstring JNICALL Java_com_torrirel_client_LoginActivity_nativeStart(
        JNIEnv *env, jclass type, jstring dataPath, jstring installationId) {
    char folder[3 * MAX_TEXT];
    endSession();
    copyString(env, dataPath, folder, sizeof(folder));
    const char *missing = !isFile(folder, "Enc1.dat") ? "Enc1.dat" : !isFile(folder, "Dec2.dat") ? "Dec2.dat" : NULL;
    if (missing != NULL) {
        char reason[4 * MAX_TEXT];
        state = "ERROR";
        snprintf(reason, sizeof(reason), "falta a chave %s em %s.", missing, folder);
        snprintf(status, sizeof(status), "Não foi possível iniciar a conexão: %s", reason);
        return text(env, reason);
    }
    copyString(env, installationId, installation, sizeof(installation));
    state = "SERVER_SELECT";
    snprintf(status, sizeof(status), "Escolha um servidor.");
    return text(env, "");
}

JNIEXPORT jstring JNICALL Java_com_torrirel_client_LoginActivity_nativeState(JNIEnv *env, jclass type) {
    return describe(env);
}

JNIEXPORT jstring JNICALL Java_com_torrirel_client_MuActivity_nativeState(JNIEnv *env, jclass type) {
    return describe(env);
}

JNIEXPORT jstring JNICALL Java_com_torrirel_client_LoginActivity_nativeServers(JNIEnv *env, jclass type) {
    char rows[SERVER_COUNT * 2 * MAX_TEXT] = "";
    for (int i = 0; i < SERVER_COUNT; i++) {
        int online = server == i && current != NULL ? 1 : 0;
        size_t used = strlen(rows);
        snprintf(rows + used, sizeof(rows) - used, "%s%d\t%d\t%s", i > 0 ? "\n" : "",
                 SERVERS[i].code, online * 100 / SERVERS[i].capacity, SERVERS[i].name);
    }
    return text(env, rows);
}

JNIEXPORT void JNICALL Java_com_torrirel_client_LoginActivity_nativeSelectServer(
        JNIEnv *env, jclass type, jint code) {
    if (strcmp(state, "SERVER_SELECT") != 0) return;
    for (int i = 0; i < SERVER_COUNT; i++) {
        if (SERVERS[i].code == code) {
            server = i;
            state = "LOGIN_READY";
            snprintf(status, sizeof(status), "Conectado ao %s. Digite conta e senha.", SERVERS[i].name);
            return;
        }
    }
    snprintf(status, sizeof(status), "Servidor recusado: o código %d não está na lista.", code);
}

JNIEXPORT jstring JNICALL Java_com_torrirel_client_LoginActivity_nativeLogin(
        JNIEnv *env, jclass type, jstring accountID, jcharArray password) {
    if (strcmp(state, "LOGIN_READY") != 0) return refuse(env, "Login recusado: escolha um servidor primeiro.");
    char name[MAX_TEXT];
    copyString(env, accountID, name, sizeof(name));
    jsize length = password == NULL ? 0 : (*env)->GetArrayLength(env, password);
    if (name[0] == '\0' || length == 0) return refuse(env, "Login recusado: informe conta e senha.");
    if (length > MAX_TEXT) return refuse(env, "Login recusado: senha longa demais.");
    jchar typed[MAX_TEXT];
    (*env)->GetCharArrayRegion(env, password, 0, length, typed);
    Account *account = NULL;
    for (int i = 0; i < accountCount; i++) {
        if (strcmp(accounts[i].name, name) == 0) account = &accounts[i];
    }
    if (account == NULL) {
        if (accountCount == MAX_ACCOUNTS) return refuse(env, "Login recusado: o servidor não aceita novas contas.");
        account = &accounts[accountCount++];
        memset(account, 0, sizeof(*account));
        snprintf(account->name, sizeof(account->name), "%s", name);
        memcpy(account->password, typed, length * sizeof(jchar));
        account->passwordLength = length;
    } else if (account->passwordLength != length || memcmp(account->password, typed, length * sizeof(jchar)) != 0) {
        memset(typed, 0, sizeof(typed));
        return refuse(env, "Login recusado: senha incorreta.");
    }
    memset(typed, 0, sizeof(typed));
    current = account;
    state = "CHARACTER_SELECT";
    snprintf(status, sizeof(status), "Conta %s: escolha um personagem.", account->name);
    return text(env, "");
}

JNIEXPORT jstring JNICALL Java_com_torrirel_client_LoginActivity_nativeCharacters(JNIEnv *env, jclass type) {
    char rows[MAX_SLOTS * 2 * MAX_TEXT] = "";
    for (int s = 0; current != NULL && s < MAX_SLOTS; s++) {
        Character *character = &current->characters[s];
        if (!character->used) continue;
        size_t used = strlen(rows);
        snprintf(rows + used, sizeof(rows) - used, "%s%d\t%d\t%d\t0\t%s", used > 0 ? "\n" : "",
                 s, character->level, character->classId, character->name);
    }
    return text(env, rows);
}

JNIEXPORT jstring JNICALL Java_com_torrirel_client_LoginActivity_nativeCreateCharacter(
        JNIEnv *env, jclass type, jstring name, jint classId) {
    if (current == NULL || strcmp(state, "CHARACTER_SELECT") != 0) {
        return refuse(env, "Criação recusada: entre numa conta primeiro.");
    }
    if (classId != 0x00 && classId != 0x10 && classId != 0x20 && classId != MG_CODE) {
        return refuse(env, "Criação recusada: classe desconhecida.");
    }
    if (name == NULL || !validName(env, name)) {
        return refuse(env, "Criação recusada: o nome deve ter de 1 a 10 letras ou números.");
    }
    int unlocked = 0;
    Character *slot = NULL;
    for (int s = MAX_SLOTS - 1; s >= 0; s--) {
        Character *character = &current->characters[s];
        if (character->used && character->level >= MG_UNLOCK_LEVEL) unlocked = 1;
        if (!character->used) slot = character;
    }
    if (classId == MG_CODE && !unlocked) {
        return refuse(env, "Criação recusada: o Magic Gladiator exige um personagem nível 220 na conta.");
    }
    if (nameTaken(env, name)) return refuse(env, "Criação recusada: esse nome já existe no servidor.");
    if (slot == NULL) return refuse(env, "Criação recusada: a conta já tem 5 personagens.");
    memset(slot, 0, sizeof(*slot));
    slot->used = 1;
    copyString(env, name, slot->name, sizeof(slot->name));
    slot->level = 1;
    slot->classId = classId >> 4;
    /* Every new character starts in the first map's town. */
    slot->map = 0;
    slot->x = 125;
    slot->y = 125;
    snprintf(status, sizeof(status), "Personagem %s criado.", slot->name);
    return text(env, "");
}

JNIEXPORT void JNICALL Java_com_torrirel_client_LoginActivity_nativeEnterCharacter(
        JNIEnv *env, jclass type, jstring name) {
    char wanted[MAX_TEXT];
    copyString(env, name, wanted, sizeof(wanted));
    for (int s = 0; current != NULL && strcmp(state, "CHARACTER_SELECT") == 0 && s < MAX_SLOTS; s++) {
        Character *character = &current->characters[s];
        if (character->used && strcmp(character->name, wanted) == 0) {
            inWorld = character;
            state = "WORLD_READY";
            snprintf(status, sizeof(status), "Entrando no mundo com %s.", character->name);
            return;
        }
    }
    snprintf(status, sizeof(status), "Entrada recusada: o personagem %s não está na conta.", wanted);
}

JNIEXPORT jstring JNICALL Java_com_torrirel_client_LoginActivity_nativeWorldPosition(JNIEnv *env, jclass type) {
    char position[64] = "";
    if (inWorld != NULL && strcmp(state, "WORLD_READY") == 0) {
        snprintf(position, sizeof(position), "%d %d %d", inWorld->map, inWorld->x, inWorld->y);
    }
    return text(env, position);
}

static void stop(void) {
    endSession();
    snprintf(status, sizeof(status), "Sessão encerrada.");
}

JNIEXPORT void JNICALL Java_com_torrirel_client_LoginActivity_nativeStop(JNIEnv *env, jclass type) {
    stop();
}

JNIEXPORT void JNICALL Java_com_torrirel_client_MuActivity_nativeStop(JNIEnv *env, jclass type) {
    stop();
}

/* Exiting from inside the game belongs to the engine, which is not rebuilt. */
JNIEXPORT jboolean JNICALL Java_com_torrirel_client_MuActivity_nativeExitRequested(JNIEnv *env, jclass type) {
    return JNI_FALSE;
}
