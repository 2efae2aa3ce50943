/*
 * Turns sign text into small images and packs them into shared texture pages, so each distinct
 * text is built once and reused. On a cache miss the image is built on a background thread, then
 * copied on the client thread into a free page slot and stored in an LRU cache, and until then
 * callers get null. updateDirty uploads changed pages each tick, clear drops all pages and cache
 * entries, and evicting an entry frees its slot. Text is laid out one code point at a time, and
 * each character uses the first of three fonts that can show it.
 */
package org.fentatix.signfasterlegacy.util;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.SignText;

public class SignTextureManager {

    // --- ШРИФТИ ---
    private static Font MINECRAFT_FONT;
    private static Font FALLBACK_FONT;
    private static Font EMOJI_FONT;


    static {
        // Завантаження minecraft.otf
        try (InputStream is = SignTextureManager.class.getResourceAsStream("/assets/fonts/minecraft.otf")) {
            // A missing resource or a load error both fall back to a 12-point SansSerif font, so
            // none of the three fonts is left null.
            MINECRAFT_FONT = (is != null) ? Font.createFont(Font.TRUETYPE_FONT, is).deriveFont(12f) : new Font("SansSerif", Font.BOLD, 12);
        } catch (Exception e) { MINECRAFT_FONT = new Font("SansSerif", Font.BOLD, 12); }

        // Завантаження cjk_font.otf
        try (InputStream is = SignTextureManager.class.getResourceAsStream("/assets/fonts/cjk_font.otf")) {
            FALLBACK_FONT = (is != null) ? Font.createFont(Font.TRUETYPE_FONT, is).deriveFont(12f) : new Font("SansSerif", Font.PLAIN, 12);
        } catch (Exception e) { FALLBACK_FONT = new Font("SansSerif", Font.PLAIN, 12); }

        // Завантаження smp.otf
        try (InputStream is = SignTextureManager.class.getResourceAsStream("/assets/fonts/smp.otf")) {
            EMOJI_FONT = (is != null) ? Font.createFont(Font.TRUETYPE_FONT, is).deriveFont(12f) : new Font("SansSerif", Font.PLAIN, 12);
        } catch (Exception e) { EMOJI_FONT = new Font("SansSerif", Font.PLAIN, 12); }
    }

    /**
     * The texture coordinates cover the slot as fractions of the page, and the page and slot are
     * kept so eviction can give the slot back.
     */
    public static record AtlasRegion(Identifier pageId, float u1, float v1, float u2, float v2, AtlasPage page, int slot) {
        public void free() { page.freeSlot(slot); }
    }

    private static final int PAGE_SIZE = 1024;
    /**
     * A page holds 1024/96 = 10 slots across and 1024/50 = 20 down, 200 in all, and the leftover
     * 64 columns and 24 rows stay unused.
     */
    private static final int SLOT_W = 96, SLOT_H = 50;

    /**
     * Access order makes this an LRU map: once a put takes the size past 2048, the least recently
     * used entry is removed and its atlas slot is freed. A get also reorders entries, so every
     * read changes the map as well.
     */
    private static final Map<Long, AtlasRegion> CACHE = Collections.synchronizedMap(new LinkedHashMap<>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, AtlasRegion> e) {
            if (size() > 2048) { e.getValue().free(); return true; }
            return false;
        }
    });
    /**
     * Holds the keys whose image is being built, so repeat requests during that time do not start
     * a second job.
     */
    private static final Set<Long> PENDING = ConcurrentHashMap.newKeySet();
    private static final List<AtlasPage> PAGES = new ArrayList<>();

    public static AtlasRegion getOrCreateRegion(SignText text) {
        // A sign with every line empty gets no region and draws nothing.
        if (text == null || Arrays.stream(text.getMessages(false)).allMatch(c -> c.getString().isEmpty())) return null;
        // The key combines the lines, the text colour and the glow flag, so signs equal in all
        // three share one region.
        long hash = Objects.hash(Arrays.hashCode(text.getMessages(false)), text.getColor().getTextColor(), text.hasGlowingText());
        AtlasRegion cached = CACHE.get(hash);
        // add returns false when a build for this key is already running, and null is returned
        // then. The image is built on the common pool, and the atlas copy and the cache and
        // PENDING updates are posted to the client thread.
        if (cached == null && PENDING.add(hash)) {
            CompletableFuture.runAsync(() -> {
                NativeImage img = generate(text);
                Minecraft.getInstance().execute(() -> {
                    AtlasRegion reg = addImageToAtlas(img);
                    if (reg != null) CACHE.put(hash, reg);
                    PENDING.remove(hash);
                });
            });
            // The first request for a text always returns null, so that frame shows no text for
            // it.
            return null;
        }
        return cached;
    }

    private static NativeImage generate(SignText text) {
        BufferedImage bi = new BufferedImage(SLOT_W, SLOT_H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            Color drawColor = new Color(text.getColor().getTextColor());
            boolean isGlowing = text.hasGlowingText();

            Component[] lines = text.getMessages(false);
            int lineHeight = 10;
            int totalContentHeight = lines.length * lineHeight;
            // Centres the lines vertically and moves to the first baseline: with four lines, 40
            // pixels tall, startY is (50 - 40) / 2 + 10 = 15, giving baselines 15, 25, 35 and 45.
            int startY = (SLOT_H - totalContentHeight) / 2 + lineHeight;

            for (int i = 0; i < lines.length; i++) {
                String s = lines[i].getString();
                // An empty line is skipped but keeps its row, so the other lines do not move.
                if (s.isEmpty()) continue;

                int[] codePoints = s.codePoints().toArray();
                int totalStringWidth = 0;
                for (int cp : codePoints) {
                    g.setFont(getScaledFont(cp, 1));
                    // Characters the main font cannot show get one extra pixel of spacing. This
                    // pass only measures, to centre the line: a 40-pixel line starts at x = (96 -
                    // 40) / 2 = 28.
                    int tracking = (getFontType(cp) == 0) ? 0 : 1;
                    totalStringWidth += g.getFontMetrics().charWidth(cp) + tracking;
                }

                int curX = (SLOT_W - totalStringWidth) / 2;
                int drawY = startY + i * lineHeight;

                for (int cp : codePoints) {
                    g.setFont(getScaledFont(cp, 1));
                    String charStr = new String(Character.toChars(cp));
                    int tracking = (getFontType(cp) == 0) ? 0 : 1;
                    int charWidth = g.getFontMetrics().stringWidth(charStr);
                    if (isGlowing) {
                        g.setColor(makeGlowColor(drawColor));
                        // The outline puts the glyph in the glow colour at all eight neighbouring
                        // pixels, and the main glyph is drawn over it afterwards.
                        for (int[] offset : new int[][]{{-1,-1}, {0,-1}, {1,-1}, {-1,0}, {1,0}, {-1,1}, {0,1}, {1,1}}) {
                            g.drawString(charStr, curX + offset[0], drawY + offset[1]);
                        }
                    }
                    g.setColor(drawColor);
                    g.drawString(charStr, curX, drawY);
                    curX += charWidth + tracking;
                }
            }
        } finally { g.dispose(); }

        // Copies the pixels one at a time into a native image that an atlas page can take.
        NativeImage ni = new NativeImage(SLOT_W, SLOT_H, true);
        for (int y = 0; y < SLOT_H; y++)
            for (int x = 0; x < SLOT_W; x++) ni.setPixel(x, y, bi.getRGB(x, y));
        return ni;
    }

    /**
     * Pages are tried in order and the first free slot wins. A new page is made only when every
     * page is full, and its 200 free slots make that last acquire succeed.
     */
    private static synchronized AtlasRegion addImageToAtlas(NativeImage img) {
        if (PAGES.isEmpty()) PAGES.add(new AtlasPage(0));
        for (AtlasPage p : PAGES) {
            AtlasRegion r = p.acquire(img);
            if (r != null) return r;
        }
        AtlasPage next = new AtlasPage(PAGES.size());
        PAGES.add(next);
        return next.acquire(img);
    }

    public static void updateDirty() {
        PAGES.forEach(p -> { if (p.dirty) p.upload(); });
    }

    public static void clear() {
        PAGES.forEach(AtlasPage::destroy);
        PAGES.clear();
        CACHE.clear();
    }

    private static class AtlasPage {
        Identifier id; NativeImage img; DynamicTexture tex;
        /**
         * One flag per slot, true while a region uses it, in row-major order with 10 slots to a
         * row.
         */
        boolean[] slots = new boolean[(PAGE_SIZE / SLOT_W) * (PAGE_SIZE / SLOT_H)];
        boolean dirty;
        AtlasPage(int i) {
            // The page is registered under this id so the render type can bind its texture by
            // name.
            id = Identifier.tryParse("sf:atlas_" + i);
            img = new NativeImage(PAGE_SIZE, PAGE_SIZE, true);
            tex = new DynamicTexture(() -> id.toString(), img);
            Minecraft.getInstance().getTextureManager().register(id, tex);
        }
        AtlasRegion acquire(NativeImage smallImg) {
            for (int i = 0; i < slots.length; i++) {
                if (!slots[i]) {
                    slots[i] = true;
                    // The slot index maps to pixels row by row: slot 23 is column 3, row 2, so px
                    // = 288 and py = 100, and its region runs over u 0.28125 to 0.375 and v
                    // 100/1024 to 150/1024.
                    int px = (i % (PAGE_SIZE/SLOT_W)) * SLOT_W, py = (i / (PAGE_SIZE/SLOT_W)) * SLOT_H;
                    for (int y = 0; y < SLOT_H; y++)
                        for (int x = 0; x < SLOT_W; x++) img.setPixel(px + x, py + y, smallImg.getPixel(x, y));
                    this.dirty = true;
                    // After copying, the page owns the source image and closes it. When the page
                    // is full the image stays open, so the next page can copy it.
                    smallImg.close();
                    return new AtlasRegion(id, (float)px/PAGE_SIZE, (float)py/PAGE_SIZE, (float)(px+SLOT_W)/PAGE_SIZE, (float)(py+SLOT_H)/PAGE_SIZE, this, i);
                }
            }
            return null;
        }
        /**
         * Sends the whole page image to the GPU texture and clears the flag until the next
         * acquire.
         */
        void upload() { tex.upload(); this.dirty = false; }
        void freeSlot(int i) { slots[i] = false; }
        void destroy() { tex.close(); img.close(); }
    }

    private static int getFontType(int cp) {
        // Order matters here: the main font wins whenever it can show the code point, then the
        // fallback font, and EMOJI_FONT takes everything else.
        if (MINECRAFT_FONT.canDisplay(cp)) return 0;
        if (FALLBACK_FONT.canDisplay(cp)) return 1;
        return 2;
    }

    private static Font getScaledFont(int cp, int scale) {
        int type = getFontType(cp);
        // Characters that only EMOJI_FONT covers are drawn at 16 points whatever the scale; the
        // rest use 12 times scale, which is 12 at the scale of 1 used here.
        float size = (type == 2) ? 16f : 12f * scale;
        if (type == 0) return MINECRAFT_FONT.deriveFont(size);
        if (type == 1) return FALLBACK_FONT.deriveFont(size);
        return EMOJI_FONT.deriveFont(size);
    }

    // Колір контуру для тексту, що світиться
    private static Color makeGlowColor(Color base) {
        // Any other colour is darkened to a third per channel, so (255, 85, 0) becomes (85, 28,
        // 0).
        if (base.getRed() == 0 && base.getGreen() == 0 && base.getBlue() == 0) {
            return new Color(0xEDE8CA); // Хардкод: Стандартний світлий контур для чорного тексту
        }
        // Хардкод: Для будь-якого іншого кольору ділимо канали на 3
        return new Color(
                Math.min(base.getRed() / 3, 255),
                Math.min(base.getGreen() / 3, 255),
                Math.min(base.getBlue() / 3, 255)
        );
    }

}
