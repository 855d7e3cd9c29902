/*
 * MilaLiaNative's FBOs (ids are their GL framebuffer names). Reads give RGB 565 (red in the high
 * bits), rows bottom-up. Every call but bineFbo leaves the screen (setScreenFbo) bound.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <GLES2/gl2.h>

#define MAX_FBOS 16

struct fbo {
	GLuint fbo;
	GLuint texture;
	GLuint depth_rbo;
	int width;
	int height;
	/* the part of the texture a frame fills */
	float scale_x;
	float scale_y;
};

static struct fbo fbos[MAX_FBOS];
static int fbo_count;
static GLuint screen_fbo;
static GLuint screen_rbo;
static GLuint copy_program;
/* scratch RGBA read for RGB 565 captures, grown as needed */
static uint8_t *rgba;
static size_t rgba_size;

/* Attribute 0 (p) is the position, 1 (t) the texture coordinate. */
static const char *shader_sources[] = {
	"attribute vec2 p,t;varying vec2 v;void main(){v=t;gl_Position=vec4(p,0,1);}",
	"precision mediump float;varying vec2 v;uniform sampler2D s;void main(){gl_FragColor=texture2D(s,v);}"
};

static struct fbo *find_fbo(int id) {
	int i;
	for (i = 0; i < fbo_count; i++) {
		if ((int) fbos[i].fbo == id) {
			return &fbos[i];
		}
	}
	return NULL;
}

/* Deletes f's GL objects; the last entry of the table takes its place. */
static void delete_fbo(struct fbo *f) {
	glDeleteFramebuffers(1, &f->fbo);
	glDeleteTextures(1, &f->texture);
	glDeleteRenderbuffers(1, &f->depth_rbo);
	fbo_count--;
	*f = fbos[fbo_count];
}

static void delete_all_fbos(void) {
	while (fbo_count > 0) {
		delete_fbo(&fbos[fbo_count - 1]);
	}
}

static void bind_screen(void) {
	glBindFramebuffer(GL_FRAMEBUFFER, screen_fbo);
	glBindRenderbuffer(GL_RENDERBUFFER, screen_rbo);
}

/* The bound framebuffer into buffer: RGBA bytes for GL_RGBA, else RGB 565. */
static void read_pixels(int width, int height, GLenum format, jboolean finish, JNIEnv *env,
		jobject buffer) {
	size_t pixels = (size_t) width * height;
	int to_565 = format != GL_RGBA;
	uint8_t *out = (*env)->GetDirectBufferAddress(env, buffer);
	uint8_t *read_into = out;
	size_t i;
	if (out == NULL || (*env)->GetDirectBufferCapacity(env, buffer) < (jlong) pixels * (to_565 ? 2 : 4)) {
		return;
	}
	if (finish) {
		glFinish(); /* MilaLia.writeLock */
	}
	if (to_565) {
		if (rgba_size < pixels * 4) {
			free(rgba);
			rgba = malloc(pixels * 4);
			rgba_size = rgba != NULL ? pixels * 4 : 0;
		}
		if (rgba == NULL) {
			return;
		}
		read_into = rgba;
	}
	/* RGBA is the read all GLES 2 drivers give */
	glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, read_into);
	if (to_565) {
		uint16_t *out_565 = (uint16_t *) out;
		for (i = 0; i < pixels; i++) {
			const uint8_t *px = rgba + i * 4;
			out_565[i] = (px[0] >> 3) << 11 | (px[1] >> 2) << 5 | px[2] >> 3;
		}
	}
}

/* A new FBO of width x height (RGBA texture, 16-bit depth); its id, or -1. */
JNIEXPORT jint JNICALL Java_cn_milalia_recorder_MilaLiaNative_prepareFbo(JNIEnv *env,
		jclass clazz, jint width, jint height, jfloat scaleX, jfloat scaleY) {
	if (fbo_count == MAX_FBOS) {
		return -1;
	}
	struct fbo *f = &fbos[fbo_count];
	fbo_count++;
	*f = (struct fbo) { .width = width, .height = height, .scale_x = scaleX, .scale_y = scaleY };
	GLint saved_texture = 0;
	glGetIntegerv(GL_TEXTURE_BINDING_2D, &saved_texture);
	glGenTextures(1, &f->texture);
	glBindTexture(GL_TEXTURE_2D, f->texture);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR); /* no mipmaps, any size */
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
	glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, NULL);
	glBindTexture(GL_TEXTURE_2D, saved_texture);
	glGenRenderbuffers(1, &f->depth_rbo);
	glBindRenderbuffer(GL_RENDERBUFFER, f->depth_rbo);
	glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT16, width, height);
	glGenFramebuffers(1, &f->fbo);
	glBindFramebuffer(GL_FRAMEBUFFER, f->fbo);
	glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, f->texture, 0);
	glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, f->depth_rbo);
	bind_screen();
	if (glGetError() == GL_NO_ERROR) {
		return f->fbo;
	}
	delete_fbo(f);
	return -1;
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_bineFbo(JNIEnv *env,
		jclass clazz, jint fbo) {
	glBindFramebuffer(GL_FRAMEBUFFER, fbo);
}

/*
 * Draws frame's texture over render (0: the screen; one of ours: only frame's scale_x x scale_y
 * part of the texture). The engine's GL state is put back afterwards.
 */
JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_unbineFbo(JNIEnv *env,
		jclass clazz, jint frame, jint render) {
	struct fbo *source = find_fbo(frame);
	struct fbo *target = find_fbo(render);
	const GLenum caps[] = { GL_DEPTH_TEST, GL_BLEND, GL_SCISSOR_TEST };
	GLboolean cap_was_on[3];
	GLint saved_viewport[4] = { 0 };
	GLint saved_program = 0;
	GLint saved_unit = GL_TEXTURE0;
	GLint saved_texture = 0;
	GLint attrib_was_on[2] = { 0 };
	int i;
	if (source == NULL) {
		return;
	}
	glGetIntegerv(GL_VIEWPORT, saved_viewport);
	glGetIntegerv(GL_CURRENT_PROGRAM, &saved_program);
	glGetIntegerv(GL_ACTIVE_TEXTURE, &saved_unit);
	glActiveTexture(GL_TEXTURE0);
	glGetIntegerv(GL_TEXTURE_BINDING_2D, &saved_texture);
	for (i = 0; i < 3; i++) {
		cap_was_on[i] = glIsEnabled(caps[i]);
		if (cap_was_on[i]) {
			glDisable(caps[i]);
		}
	}
	if (!copy_program) {
		copy_program = glCreateProgram();
		for (i = 0; i < 2; i++) {
			GLuint shader = glCreateShader(i ? GL_FRAGMENT_SHADER : GL_VERTEX_SHADER);
			glShaderSource(shader, 1, &shader_sources[i], NULL);
			glCompileShader(shader);
			glAttachShader(copy_program, shader);
			glDeleteShader(shader);
			glBindAttribLocation(copy_program, i, i ? "t" : "p");
		}
		glLinkProgram(copy_program);
	}
	/* a full-viewport quad (triangle strip): positions, texture coordinates */
	float u = target ? source->scale_x : 1;
	float v = target ? source->scale_y : 1;
	float quad[2][8] = {
		{ -1, -1, 1, -1, -1, 1, 1, 1 },
		{ 0, 0, u, 0, 0, v, u, v }
	};
	struct fbo *viewport_of = target ? target : source;
	glBindFramebuffer(GL_FRAMEBUFFER, render ? (GLuint) render : screen_fbo);
	glViewport(0, 0, viewport_of->width, viewport_of->height);
	glUseProgram(copy_program);
	glBindTexture(GL_TEXTURE_2D, source->texture);
	glBindBuffer(GL_ARRAY_BUFFER, 0);
	for (i = 0; i < 2; i++) {
		glGetVertexAttribiv(i, GL_VERTEX_ATTRIB_ARRAY_ENABLED, &attrib_was_on[i]);
		glVertexAttribPointer(i, 2, GL_FLOAT, GL_FALSE, 0, quad[i]);
		glEnableVertexAttribArray(i);
	}
	glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
	for (i = 0; i < 2; i++) {
		if (!attrib_was_on[i]) {
			glDisableVertexAttribArray(i);
		}
	}
	for (i = 0; i < 3; i++) {
		if (cap_was_on[i]) {
			glEnable(caps[i]);
		}
	}
	glBindTexture(GL_TEXTURE_2D, saved_texture);
	glActiveTexture(saved_unit);
	glUseProgram(saved_program);
	glViewport(saved_viewport[0], saved_viewport[1], saved_viewport[2], saved_viewport[3]);
	bind_screen();
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_captureFrameByfbo(JNIEnv *env,
		jclass clazz, jint fbo, jboolean finish, jobject buffer) {
	struct fbo *f = find_fbo(fbo);
	if (f == NULL) {
		return;
	}
	glBindFramebuffer(GL_FRAMEBUFFER, fbo);
	read_pixels(f->width, f->height, GL_RGB, finish, env, buffer);
	bind_screen();
}

/* Forgets the copy program (without deleting it) and all FBOs; binds the new screen. */
static void reset(GLuint fbo, GLuint rbo) {
	delete_all_fbos();
	copy_program = 0;
	screen_fbo = fbo;
	screen_rbo = rbo;
	bind_screen();
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_captureFrame(JNIEnv *env,
		jclass clazz, jint width, jint height, jint format, jboolean finish, jobject buffer) {
	read_pixels(width, height, format, finish, env, buffer);
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_MilaLiaNative_getTextureByFbo(JNIEnv *env,
		jclass clazz, jint fbo) {
	struct fbo *f = find_fbo(fbo);
	return f != NULL ? (int) f->texture : -1;
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_deleteFbo(JNIEnv *env,
		jclass clazz, jint fbo) {
	struct fbo *f = find_fbo(fbo);
	if (f != NULL) {
		delete_fbo(f);
	}
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_deleteAllFbo(JNIEnv *env,
		jclass clazz) {
	delete_all_fbos();
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_reBindGraphicBuffer(JNIEnv *env,
		jclass clazz) {
	reset(screen_fbo, screen_rbo);
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_setScreenFbo(JNIEnv *env,
		jclass clazz, jint fbo) {
	screen_fbo = fbo;
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_setScreenRbo(JNIEnv *env,
		jclass clazz, jint rbo) {
	screen_rbo = rbo;
}

/* An engine's own screen FBO and depth buffer (albo stays attached). */
JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_initCapturer(JNIEnv *env,
		jclass clazz, jint fbo, jint deptbo, jint albo, jboolean single) {
	reset(fbo, deptbo);
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_stopCapturer(JNIEnv *env,
		jclass clazz) {
	glDeleteProgram(copy_program);
	free(rgba);
	rgba = NULL;
	rgba_size = 0;
	reset(0, 0);
}
