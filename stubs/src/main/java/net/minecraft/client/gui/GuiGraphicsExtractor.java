// Stand-in for Minecraft's GuiGraphicsExtractor (not the real game): draws onto an ARGB canvas and records texts.
package net.minecraft.client.gui;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.joml.Matrix3x2fStack;

/**
 * Fills, lines, blits and text go through the pose (rotation included) and the scissor onto a
 * canvas that starts opaque black. Text is drawn with a fixed-pitch AWT font of the stand-in
 * Font's metrics, and every text drawn is recorded with its position and colour.
 */
public class GuiGraphicsExtractor {
    private static final java.awt.Font PLAIN = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    private static final java.awt.Font BOLD = PLAIN.deriveFont(java.awt.Font.BOLD);

    private final BufferedImage canvas;
    private final Graphics2D graphics;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();
    private Font tooltipFont;
    private Component tooltip;
    private int tooltipX;
    private int tooltipY;

    public GuiGraphicsExtractor(int width, int height) {
        canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        graphics = canvas.createGraphics();
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, width, height);
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public int guiWidth() {
        return canvas.getWidth();
    }

    public int guiHeight() {
        return canvas.getHeight();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        prepare(argb);
        graphics.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    public void outline(int x, int y, int width, int height, int argb) {
        fill(x, y, x + width, y + 1, argb);
        fill(x, y + height - 1, x + width, y + height, argb);
        fill(x, y + 1, x + 1, y + height - 1, argb);
        fill(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    public void horizontalLine(int x0, int x1, int y, int argb) {
        fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 1, argb);
    }

    public void verticalLine(int x, int y0, int y1, int argb) {
        fill(x, Math.min(y0, y1) + 1, x + 1, Math.max(y0, y1), argb);
    }

    /** Draws the part u0..u1, v0..v1 (0..1) of what was last uploaded to the view, scaled to the rectangle. */
    public void blit(GpuTextureView view, GpuSampler sampler, int x0, int y0, int x1, int y1,
            float u0, float u1, float v0, float v1) {
        BufferedImage image = view.image();
        prepare(0xFFFFFFFF);
        graphics.drawImage(image, x0, y0, x1, y1,
                Math.round(u0 * image.getWidth()), Math.round(v0 * image.getHeight()),
                Math.round(u1 * image.getWidth()), Math.round(v1 * image.getHeight()), null);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Rectangle area = toScreen(new Rectangle(x0, y0, x1 - x0, y1 - y0));
        scissors.push(scissors.isEmpty() ? area : area.intersection(scissors.peek()));
    }

    public void disableScissor() {
        // An unmatched call throws NoSuchElementException here, while the game throws
        // IllegalStateException for a scissor stack underflow.
        scissors.pop();
    }

    public void text(Font font, String text, int x, int y, int argb) {
        draw(text, x, y, argb, false);
    }

    /** A colour in the component's style replaces the given colour's RGB. */
    public void text(Font font, Component text, int x, int y, int argb) {
        // Only the top component's colour and boldness apply here, to the whole string; the game
        // draws each sibling with its own style.
        Style style = text.getStyle();
        int color = style.color() == null ? argb : (argb & 0xFF000000) | style.color();
        draw(text.getString(), x, y, color, style.bold());
    }

    public void centeredText(Font font, String text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb);
    }

    public boolean containsPointInScissor(int x, int y) {
        return scissors.isEmpty() || scissors.peek().contains(x, y);
    }

    /** The last tooltip set in a frame is drawn by drawDeferredTooltip, over everything else. */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        tooltipFont = font;
        tooltip = text;
        // The offset matches the game's default placement, but nothing here moves the tooltip back
        // inside the screen, so one near the right or top edge is cut off.
        tooltipX = x + 12;
        tooltipY = y - 12;
    }

    public void drawDeferredTooltip() {
        if (tooltip != null) {
            fill(tooltipX - 3, tooltipY - 3, tooltipX + tooltipFont.width(tooltip) + 3, tooltipY + 11, 0xF0100010);
            text(tooltipFont, tooltip, tooltipX, tooltipY, 0xFFFFFFFF);
            tooltip = null;
        }
    }

    /** The text of every text drawn so far, in order (including fully transparent ones). */
    public List<String> drawnTexts() {
        return texts.stream().map(DrawnText::text).toList();
    }

    public List<DrawnText> drawnTextEntries() {
        return List.copyOf(texts);
    }

    public BufferedImage canvas() {
        return canvas;
    }

    public void writePng(Path file) {
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            ImageIO.write(canvas, "png", file.toFile());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** An empty text, or one wholly outside the scissor, is neither drawn nor recorded. */
    private void draw(String text, int x, int y, int argb, boolean bold) {
        Rectangle box = toScreen(new Rectangle(x, y, text.codePointCount(0, text.length()) * Font.CHAR_WIDTH, 8));
        if (text.isEmpty() || !scissors.isEmpty() && !scissors.peek().intersects(box)) {
            return;
        }
        texts.add(new DrawnText(text, x, y, argb));
        prepare(argb);
        graphics.setFont(bold ? BOLD : PLAIN);
        graphics.drawString(text, x, y + 8);
    }

    /** Sets the colour, the pose as transform and the scissor as clip for the next draw. */
    private void prepare(int argb) {
        graphics.setTransform(new AffineTransform());
        graphics.setClip(scissors.peek());
        graphics.setTransform(new AffineTransform(pose.m00, pose.m01, pose.m10, pose.m11, pose.m20, pose.m21));
        graphics.setColor(new Color(argb, true));
    }

    private Rectangle toScreen(Rectangle area) {
        AffineTransform transform = new AffineTransform(pose.m00, pose.m01, pose.m10, pose.m11, pose.m20, pose.m21);
        return transform.createTransformedShape(area).getBounds();
    }

    /** One text call: the text, where it was drawn and its ARGB colour. */
    public record DrawnText(String text, int x, int y, int color) {
    }
}
