/*
 * Stand-in for the native JalvaRa center (libbofilecenter.so), which is not part of this
 * repository. It implements only MainActivity's two natives: startCenter serves one plain page on
 * 127.0.0.1 at a port the system picks, from a thread of its own, and stopCenter ends it.
 */
#include <jni.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

static int listener = -1;
static pthread_t server;
static char page[512];

static void *serve(void *unused) {
  int client;
  (void) unused;
  /* accept fails once stopCenter shuts the socket down, which ends the thread. */
  while ((client = accept(listener, NULL, NULL)) >= 0) {
    char request[4096];
    /* The request is read, not parsed: every path gets the same page. */
    (void) read(client, request, sizeof request);
    (void) write(client, page, strlen(page));
    close(client);
  }
  return NULL;
}

JNIEXPORT jstring JNICALL Java_com_jalvara_center_android_MainActivity_startCenter(
    JNIEnv *env, jclass type, jstring dataPath, jbyteArray operatorKey) {
  const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
  struct stat info;
  int isDirectory = stat(path, &info) == 0 && S_ISDIR(info.st_mode);
  (*env)->ReleaseStringUTFChars(env, dataPath, path);
  if (!isDirectory) return NULL;

  struct sockaddr_in address = {0};
  socklen_t length = sizeof address;
  address.sin_family = AF_INET;
  address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
  listener = socket(AF_INET, SOCK_STREAM, 0);
  if (listener < 0 || bind(listener, (struct sockaddr *) &address, length) != 0
      || listen(listener, 8) != 0
      || getsockname(listener, (struct sockaddr *) &address, &length) != 0) {
    if (listener >= 0) close(listener);
    listener = -1;
    return NULL;
  }

  char body[256];
  jsize keyBytes = operatorKey == NULL ? 0 : (*env)->GetArrayLength(env, operatorKey);
  if (keyBytes == 0) {
    snprintf(body, sizeof body, "<p>JalvaRa stand-in center</p><p>operator key: none</p>");
  } else {
    snprintf(body, sizeof body,
        "<p>JalvaRa stand-in center</p><p>operator key: %d bytes</p>", (int) keyBytes);
  }
  snprintf(page, sizeof page, "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n"
      "Content-Length: %zu\r\nConnection: close\r\n\r\n%s", strlen(body), body);
  pthread_create(&server, NULL, serve, NULL);

  char origin[64];
  snprintf(origin, sizeof origin, "http://127.0.0.1:%d/", ntohs(address.sin_port));
  return (*env)->NewStringUTF(env, origin);
}

JNIEXPORT void JNICALL Java_com_jalvara_center_android_MainActivity_stopCenter(
    JNIEnv *env, jclass type) {
  if (listener < 0) return;
  shutdown(listener, SHUT_RDWR);
  pthread_join(server, NULL);
  close(listener);
  listener = -1;
}
