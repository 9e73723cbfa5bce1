/*
 * Draws and presents one frame of a preparing-world screen outside the normal render loop, then
 * leaves GL and RenderSystem state as it was before. draw captures the state in a State object
 * before touching anything, then pushes the model-view stack and sets up a GUI-scaled orthographic
 * projection. It renders the screen into the main render target, blits that to the window, swaps
 * buffers and polls events. The finally block pops the matrix and passes the current main target
 * to State.restore, which rebinds everything captured and maps the main target's ids and size to
 * their current values.
 */
package com.syraria.smoothloading.worldcreation;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.syraria.smoothloading.Diagnostics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class PreparationFrame {
	private PreparationFrame() {}

	/**
	 * Returns without drawing, swapping or polling when the framebuffer has zero width or height,
	 * such as for a minimized window.
	 */
	static void draw(Minecraft minecraft, PreparingWorldScreen screen) {
		Window window = minecraft.getWindow();
		if (window.getWidth() <= 0 || window.getHeight() <= 0) {
			return;
		}
		RenderTarget target = minecraft.getMainRenderTarget();
		// The snapshot must come before any binding or matrix change below, or restore would
		// reapply this frame's settings instead of the caller's.
		State state = new State(target);
		Matrix4fStack modelView = RenderSystem.getModelViewStack();
		modelView.pushMatrix();
		// The 16384-byte vertex buffer is closed by try-with-resources even when rendering throws.
		try (ByteBufferBuilder vertices = new ByteBufferBuilder(16384)) {
			target.bindWrite(true);
			RenderSystem.disableScissor();
			RenderSystem.colorMask(true, true, true, true);
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
			// With near 1000, far 21000 and the -11000 translation below, GUI depth z lands at
			// view depth z-11000. So z from -10000 to 10000 stays inside the clip range, and z=0
			// sits in its middle.
			RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, window.getGuiScaledWidth(), window.getGuiScaledHeight(), 0.0F, 1000.0F, 21000.0F), VertexSorting.ORTHOGRAPHIC_Z);
			// translation overwrites the pushed top matrix rather than multiplying it, so the
			// caller's matrix survives only through the pop in finally.
			modelView.translation(0.0F, 0.0F, -11000.0F);
			RenderSystem.applyModelViewMatrix();
			MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(vertices);
			GuiGraphics graphics = new GuiGraphics(minecraft, bufferSource);
			// Sizes the screen to the scaled window so its layout matches the projection just set.
			screen.width = window.getGuiScaledWidth();
			screen.height = window.getGuiScaledHeight();
			// Mouse at (-1, -1) is outside the screen, so nothing is drawn as hovered.
			screen.render(graphics, -1, -1, 0.0F);
			// Both flushes are needed so every buffered vertex is drawn before the target is
			// unbound.
			graphics.flush();
			bufferSource.endBatch();
			target.unbindWrite();
			target.blitToScreen(window.getWidth(), window.getHeight());
			GLFW.glfwSwapBuffers(window.getWindow());
			Diagnostics.frameContext(screen, null, false);
			Diagnostics.framePresented();
			// Polling after each presented frame lets the window keep handling input and OS events
			// while this loop runs.
			GLFW.glfwPollEvents();
		} finally {
			modelView.popMatrix();
			RenderSystem.applyModelViewMatrix();
			// Fetches the main target again instead of reusing target, since restore compares
			// against whichever target is current now.
			state.restore(minecraft.getMainRenderTarget());
		}
	}

	// Snapshot of the render and GL state taken before the frame, restored afterwards.
	private static final class State {
		/**
		 * Copies, so changes made during the frame do not alter the snapshot. All field
		 * initializers run in order before the constructor body.
		 */
		final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
		final Matrix4f textureMatrix = new Matrix4f(RenderSystem.getTextureMatrix());
		final VertexSorting sorting = RenderSystem.getVertexSorting();
		final ShaderInstance shader = RenderSystem.getShader();
		final float[] color = RenderSystem.getShaderColor().clone();
		final int[] viewport = integers(GL11.GL_VIEWPORT, 4);
		final int[] scissorBox = integers(GL11.GL_SCISSOR_BOX, 4);
		final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
		final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
		final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		final int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
		/**
		 * Kept as ints, where non-zero means the channel is writable, and turned back into
		 * booleans in restore.
		 */
		final int[] colorMask = integers(GL11.GL_COLOR_WRITEMASK, 4);
		final int sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
		final int destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
		final int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
		final int destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
		final int equationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
		final int equationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
		final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		final int vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
		final int elementBuffer = GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
		final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);

		final int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);

		final int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);

		/**
		 * The main target's ids and size at capture time, used by remapAttachment and by the
		 * viewport check in restore.
		 */
		final int originalMainFramebuffer;

		final int originalMainColor;

		final int originalMainDepth;

		final int mainWidth;

		final int mainHeight;
		/**
		 * Twelve units: shaderTextures holds RenderSystem's per-slot texture ids, and textures
		 * holds the actual GL 2D binding on each unit.
		 */
		final int[] textures = new int[12];
		final int[] shaderTextures = new int[12];

		State(RenderTarget main) {
			this.originalMainFramebuffer = main.frameBufferId;
			this.originalMainColor = main.getColorTextureId();
			this.originalMainDepth = main.getDepthTextureId();
			this.mainWidth = main.width;
			this.mainHeight = main.height;
			for (int i = 0; i < this.textures.length; i++) {
				this.shaderTextures[i] = RenderSystem.getShaderTexture(i);
				RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
				this.textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
			}
			RenderSystem.activeTexture(this.activeTexture);
		}

		void restore(RenderTarget main) {
			// Clears the uploader's cached buffer so its next draw does not rely on a binding made
			// during the frame.
			BufferUploader.invalidate();
			RenderSystem.glBindVertexArray(this.vertexArray);
			RenderSystem.glBindBuffer(GL15.GL_ARRAY_BUFFER, this.arrayBuffer);
			RenderSystem.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, this.elementBuffer);
			RenderSystem.setProjectionMatrix(this.projection, this.sorting);
			RenderSystem.setTextureMatrix(this.textureMatrix);
			// The supplier always returns the shader captured at snapshot time.
			RenderSystem.setShader(() -> this.shader);
			RenderSystem.setShaderColor(this.color[0], this.color[1], this.color[2], this.color[3]);
			GlStateManager._glUseProgram(this.program);
			// Both the RenderSystem slot and the GL binding go through remapAttachment, so a unit
			// that held the old main color or depth texture gets the current one.
			for (int i = 0; i < this.textures.length; i++) {
				RenderSystem.setShaderTexture(i, this.remapAttachment(this.shaderTextures[i], main));
				RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
				RenderSystem.bindTexture(this.remapAttachment(this.textures[i], main));
			}
			// After the loop the last unit is active, so the captured active unit must be set
			// again.
			RenderSystem.activeTexture(this.activeTexture);
			RenderSystem.blendFuncSeparate(this.sourceRgb, this.destinationRgb, this.sourceAlpha, this.destinationAlpha);
			GL20.glBlendEquationSeparate(this.equationRgb, this.equationAlpha);
			if (this.depth) {
				RenderSystem.enableDepthTest();
			} else {
				RenderSystem.disableDepthTest();
			}
			if (this.blend) {
				RenderSystem.enableBlend();
			} else {
				RenderSystem.disableBlend();
			}
			if (this.cull) {
				RenderSystem.enableCull();
			} else {
				RenderSystem.disableCull();
			}
			RenderSystem.depthFunc(this.depthFunc);
			RenderSystem.depthMask(this.depthMask);
			RenderSystem.colorMask(this.colorMask[0] != 0, this.colorMask[1] != 0, this.colorMask[2] != 0, this.colorMask[3] != 0);
			if (this.scissor) {
				RenderSystem.enableScissor(this.scissorBox[0], this.scissorBox[1], this.scissorBox[2], this.scissorBox[3]);
			} else {
				RenderSystem.disableScissor();
			}
			// The main target may have been recreated during the frame, so its old ids are mapped to the current ones.
			GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.readFramebuffer == this.originalMainFramebuffer ? main.frameBufferId : this.readFramebuffer);
			GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.drawFramebuffer == this.originalMainFramebuffer ? main.frameBufferId : this.drawFramebuffer);
			// A stale viewport is only replaced when the caller was drawing to the main target and
			// its size changed. For example, after 1920x1080 becomes 1280x720, the viewport
			// becomes 0,0,viewWidth,viewHeight instead of the old 1920x1080.
			if (this.drawFramebuffer == this.originalMainFramebuffer && (main.width != this.mainWidth || main.height != this.mainHeight)) {
				RenderSystem.viewport(0, 0, main.viewWidth, main.viewHeight);
			} else {
				RenderSystem.viewport(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
			}
		}

		// Maps a texture id from the original main target's attachments to the current main target's.
		int remapAttachment(int texture, RenderTarget main) {
			// The > 0 guards keep id 0 from being remapped, so units with no texture bound stay
			// unbound.
			if (this.originalMainColor > 0 && texture == this.originalMainColor) {
				return main.getColorTextureId();
			}
			if (this.originalMainDepth > 0 && texture == this.originalMainDepth) {
				return main.getDepthTextureId();
			}
			return texture;
		}

		/**
		 * Reads a multi-value GL query into a new array of the given size, such as the four
		 * viewport ints.
		 */
		static int[] integers(int key, int size) {
			int[] values = new int[size];
			GL11.glGetIntegerv(key, values);
			return values;
		}
	}
}
