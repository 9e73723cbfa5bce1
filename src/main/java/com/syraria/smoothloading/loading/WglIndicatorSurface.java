/*
 * Provides the indicator's drawing surface through a second WGL context that shares objects with
 * the game's context on the same device context. create() must run with the game's context current
 * so it can read that context and its DC; makeCurrent() then binds the new context on the calling
 * thread, draw() composes and swaps each frame, and close() tears it down. Renderbuffers are
 * shared between the contexts but framebuffer objects are not, so the captured renderbuffer is
 * attached to a framebuffer owned by this context.
 */
package com.syraria.smoothloading.loading;

import com.syraria.smoothloading.OffThreadIndicator;

import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.WGL;
import org.lwjgl.opengl.WGLARBCreateContext;
import org.lwjgl.opengl.WGLARBCreateContextProfile;
import org.lwjgl.system.Platform;
import org.lwjgl.system.windows.GDI32;

/**
 * The indicator's own WGL context on the game's device context, sharing
 * objects with the game's context. It blits the captured renderbuffer into the
 * window, draws the indicator and presents with SwapBuffers.
 */
public final class WglIndicatorSurface implements OffThreadIndicator.Surface {

	private final long deviceContext;
	private final long context;
	private int framebuffer;
	/**
	 * The renderbuffer name last found complete; 0 until the first draw.
	 */
	private int attached;

	private WglIndicatorSurface(final long deviceContext, final long context) {
		this.deviceContext = deviceContext;
		this.context = context;
	}

	/** Creates the shared context; the game's context must be current on this thread. */
	public static OffThreadIndicator.Surface create() {
		if (Platform.get() != Platform.WINDOWS) {
			throw new UnsupportedOperationException("Windows only");
		}
		final long gameContext = WGL.wglGetCurrentContext((IntBuffer) null);
		if (gameContext == 0L) {
			throw new UnsupportedOperationException("No OpenGL context is current on this thread");
		}
		final long deviceContext = WGL.wglGetCurrentDC();
		if (deviceContext == 0L) {
			throw new IllegalStateException("No device context");
		}
		// Checked on the current WGL capabilities, since context creation with attributes is an
		// extension.
		if (!GL.getCapabilitiesWGL().WGL_ARB_create_context) {
			throw new UnsupportedOperationException("WGL_ARB_create_context is missing");
		}
		// OpenGL 3.2 core profile.
		final long context = WGLARBCreateContext.wglCreateContextAttribsARB(
			deviceContext,
			gameContext,
			BufferUtils.createIntBuffer(7)
				.put(new int[]{
					WGLARBCreateContext.WGL_CONTEXT_MAJOR_VERSION_ARB, 3,
					WGLARBCreateContext.WGL_CONTEXT_MINOR_VERSION_ARB, 2,
					WGLARBCreateContextProfile.WGL_CONTEXT_PROFILE_MASK_ARB,
					WGLARBCreateContextProfile.WGL_CONTEXT_CORE_PROFILE_BIT_ARB, 0})
				.flip()
		);
		if (context == 0L) {
			throw new IllegalStateException("The driver refused a shared context");
		}
		return new WglIndicatorSurface(deviceContext, context);
	}

	@Override
	public void makeCurrent() {
		if (!WGL.wglMakeCurrent((IntBuffer) null, deviceContext, context)) {
			throw new IllegalStateException("Could not make the context current");
		}
		// LWJGL needs capabilities created for this context on this thread before any GL call.
		GL.createCapabilities();
		// Made here rather than in create(), because a framebuffer object belongs to the context
		// that made it.
		framebuffer = GL30.glGenFramebuffers();
		// Clear errors left over on the fresh context, at most 16.
		for (int i = 0; i < 16 && GL11.glGetError() != GL11.GL_NO_ERROR; i++) {
		}
	}

	@Override
	public void draw(final int renderbuffer, final int width, final int height) {
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
		// Attached again on every frame; a new renderbuffer name, as after a resize and recapture,
		// is checked for completeness once.
		GL30.glFramebufferRenderbuffer(
			GL30.GL_READ_FRAMEBUFFER,
			GL30.GL_COLOR_ATTACHMENT0,
			GL30.GL_RENDERBUFFER,
			renderbuffer
		);
		if (renderbuffer != attached) {
			if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
				!= GL30.GL_FRAMEBUFFER_COMPLETE) {
				throw new IllegalStateException("The captured frame is not readable from the shared context");
			}
			attached = renderbuffer;
		}
		GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
		GL11.glDrawBuffer(GL11.GL_BACK);
		// Set each frame because LoadingIndicator.draw() leaves the scissor test on.
		GL11.glDisable(GL11.GL_SCISSOR_TEST);
		GL11.glColorMask(true, true, true, true);
		GL30.glBlitFramebuffer(
			0, 0, width, height,
			0, 0, width, height,
			GL11.GL_COLOR_BUFFER_BIT,
			GL11.GL_NEAREST
		);
		LoadingIndicator.draw(width, height);
		// Fail on any GL error before swapping.
		int error = GL11.glGetError();
		if (error != GL11.GL_NO_ERROR) {
			throw new IllegalStateException("OpenGL error 0x" + Integer.toHexString(error));
		}
		// Presents through the device context shared with the game's window.
		if (!GDI32.SwapBuffers((IntBuffer) null, deviceContext)) {
			throw new IllegalStateException("The buffer swap failed");
		}
	}

	@Override
	public void close() {
		// Deletion is tried only while this context is current, since the framebuffer name belongs
		// to it.
		if (framebuffer != 0 && WGL.wglGetCurrentContext((IntBuffer) null) == context) {
			GL30.glDeleteFramebuffers(framebuffer);
		}
		framebuffer = 0;
		// Unbinds first and clears LWJGL's capabilities for this thread before the context is
		// deleted.
		WGL.wglMakeCurrent((IntBuffer) null, 0L, 0L);
		GL.setCapabilities(null);
		WGL.wglDeleteContext((IntBuffer) null, context);
	}
}
