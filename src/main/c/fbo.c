/* MilaLiaNative's FBOs (ids: GL names). Reads give RGB 565 (red high), rows bottom-up. All but
 * bineFbo leave the screen (setScreenFbo) bound. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <GLES2/gl2.h>

#define JN(r, n) JNIEXPORT r JNICALL Java_cn_milalia_recorder_MilaLiaNative_##n
#define ENV JNIEnv *e, jclass c

typedef struct { GLuint fbo, tex, rbo; int w, h; float sx, sy; } Fbo;
static Fbo fbos[16];
static int count;
static GLuint screenFbo, screenRbo, prog;
static uint8_t *rgba;
static size_t rgbaSize;
static const char *SRC[] = { "attribute vec2 p,t;varying vec2 v;void main(){v=t;gl_Position=vec4(p,0,1);}",
	"precision mediump float;varying vec2 v;uniform sampler2D s;void main(){gl_FragColor=texture2D(s,v);}" };

static Fbo *find(int id) {
	for (int i = 0; i < count; i++) if ((int) fbos[i].fbo == id) return &fbos[i];
	return NULL;
}

static void drop(Fbo *f) {
	glDeleteFramebuffers(1, &f->fbo);
	glDeleteTextures(1, &f->tex);
	glDeleteRenderbuffers(1, &f->rbo);
	*f = fbos[--count];
}

static void toScreen(void) {
	glBindFramebuffer(GL_FRAMEBUFFER, screenFbo);
	glBindRenderbuffer(GL_RENDERBUFFER, screenRbo);
}

/* The bound framebuffer as RGBA bytes for GL_RGBA, else RGB 565. */
static void readPixels(int w, int h, GLenum format, jboolean finish, JNIEnv *e, jobject buf) {
	size_t n = (size_t) w * h, rgb = format != GL_RGBA;
	uint8_t *o = (*e)->GetDirectBufferAddress(e, buf), *p = o;
	if (!o || (*e)->GetDirectBufferCapacity(e, buf) < (jlong) n * (rgb ? 2 : 4)) return;
	if (finish) glFinish(); /* MilaLia.writeLock */
	if (rgb && rgbaSize < n * 4) free(rgba), rgbaSize = (rgba = malloc(n * 4)) ? n * 4 : 0;
	if (rgb && !(p = rgba)) return;
	/* RGBA is the read all GLES 2 drivers give */
	glReadPixels(0, 0, w, h, GL_RGBA, GL_UNSIGNED_BYTE, p);
	for (uint16_t *q = (uint16_t *) o; rgb && p < rgba + n * 4; p += 4) *q++ = (p[0] >> 3) << 11 | (p[1] >> 2) << 5 | p[2] >> 3;
}

JN(jint, prepareFbo)(ENV, jint w, jint h, jfloat sx, jfloat sy) {
	if (count == 16) return -1;
	Fbo *f = &fbos[count++];
	*f = (Fbo) { 0, 0, 0, w, h, sx, sy };
	GLint tex = 0;
	glGetIntegerv(GL_TEXTURE_BINDING_2D, &tex);
	glGenTextures(1, &f->tex);
	glBindTexture(GL_TEXTURE_2D, f->tex);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR); /* no mipmaps, any size */
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
	glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, NULL);
	glBindTexture(GL_TEXTURE_2D, tex);
	glGenRenderbuffers(1, &f->rbo);
	glBindRenderbuffer(GL_RENDERBUFFER, f->rbo);
	glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT16, w, h);
	glGenFramebuffers(1, &f->fbo);
	glBindFramebuffer(GL_FRAMEBUFFER, f->fbo);
	glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, f->tex, 0);
	glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, f->rbo);
	toScreen();
	if (!glGetError()) return f->fbo;
	drop(f);
	return -1;
}

JN(void, bineFbo)(ENV, jint fbo) { glBindFramebuffer(GL_FRAMEBUFFER, fbo); }

/* frame's texture over render (0: screen; ours: only its part sx x sy); engine state kept. */
JN(void, unbineFbo)(ENV, jint frame, jint render) {
	Fbo *s = find(frame), *d = find(render);
	if (!s) return;
	const GLenum caps[] = { GL_DEPTH_TEST, GL_BLEND, GL_SCISSOR_TEST };
	GLboolean on[3];
	GLint vp[4] = { 0 }, p = 0, unit = GL_TEXTURE0, tex = 0, en[2] = { 0 };
	glGetIntegerv(GL_VIEWPORT, vp);
	glGetIntegerv(GL_CURRENT_PROGRAM, &p);
	glGetIntegerv(GL_ACTIVE_TEXTURE, &unit);
	glActiveTexture(GL_TEXTURE0);
	glGetIntegerv(GL_TEXTURE_BINDING_2D, &tex);
	for (int i = 0; i < 3; i++) if ((on[i] = glIsEnabled(caps[i]))) glDisable(caps[i]);
	if (!prog) {
		prog = glCreateProgram();
		for (int i = 0; i < 2; i++) {
			GLuint sh = glCreateShader(i ? GL_FRAGMENT_SHADER : GL_VERTEX_SHADER);
			glShaderSource(sh, 1, &SRC[i], NULL);
			glCompileShader(sh);
			glAttachShader(prog, sh);
			glDeleteShader(sh);
			glBindAttribLocation(prog, i, i ? "t" : "p");
		}
		glLinkProgram(prog);
	}
	float u = d ? s->sx : 1, v = d ? s->sy : 1, a[2][8] = { { -1, -1, 1, -1, -1, 1, 1, 1 }, { 0, 0, u, 0, 0, v, u, v } };
	glBindFramebuffer(GL_FRAMEBUFFER, render ? (GLuint) render : screenFbo);
	glViewport(0, 0, (d ? d : s)->w, (d ? d : s)->h);
	glUseProgram(prog);
	glBindTexture(GL_TEXTURE_2D, s->tex);
	glBindBuffer(GL_ARRAY_BUFFER, 0);
	for (int i = 0; i < 2; i++) {
		glGetVertexAttribiv(i, GL_VERTEX_ATTRIB_ARRAY_ENABLED, &en[i]);
		glVertexAttribPointer(i, 2, GL_FLOAT, GL_FALSE, 0, a[i]);
		glEnableVertexAttribArray(i);
	}
	glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
	for (int i = 0; i < 2; i++) if (!en[i]) glDisableVertexAttribArray(i);
	for (int i = 0; i < 3; i++) if (on[i]) glEnable(caps[i]);
	glBindTexture(GL_TEXTURE_2D, tex);
	glActiveTexture(unit);
	glUseProgram(p);
	glViewport(vp[0], vp[1], vp[2], vp[3]);
	toScreen();
}

JN(void, captureFrameByfbo)(ENV, jint fbo, jboolean finish, jobject buf) {
	Fbo *f = find(fbo);
	if (!f) return;
	glBindFramebuffer(GL_FRAMEBUFFER, fbo);
	readPixels(f->w, f->h, GL_RGB, finish, e, buf);
	toScreen();
}

static void reset(GLuint fbo, GLuint rbo) {
	while (count > 0) drop(&fbos[count - 1]);
	prog = 0, screenFbo = fbo, screenRbo = rbo;
	toScreen();
}

JN(void, captureFrame)(ENV, jint w, jint h, jint fmt, jboolean fin, jobject b) { readPixels(w, h, fmt, fin, e, b); }
JN(jint, getTextureByFbo)(ENV, jint fbo) { return find(fbo) ? (int) find(fbo)->tex : -1; }
JN(void, deleteFbo)(ENV, jint fbo) { if (find(fbo)) drop(find(fbo)); }
JN(void, deleteAllFbo)(ENV) { while (count > 0) drop(&fbos[count - 1]); }
JN(void, reBindGraphicBuffer)(ENV) { reset(screenFbo, screenRbo); }
JN(void, setScreenFbo)(ENV, jint fbo) { screenFbo = fbo; }
JN(void, setScreenRbo)(ENV, jint rbo) { screenRbo = rbo; }
/* An engine's own screen FBO and depth buffer (albo stays attached). */
JN(void, initCapturer)(ENV, jint fbo, jint deptbo, jint albo, jboolean single) { reset(fbo, deptbo); }

JN(void, stopCapturer)(ENV) {
	glDeleteProgram(prog);
	free(rgba);
	rgba = NULL, rgbaSize = 0;
	reset(0, 0);
}
