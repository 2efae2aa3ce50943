/*
 * Renders sign text into small images with Java AWT, packs them into shared 1024x1024 atlas
 * textures, and gives callers UV regions on those textures. getOrCreateRegion returns a cached
 * region, or returns null while it schedules generateImage on a background thread. The finished
 * image is pasted into an atlas page on the client thread through Minecraft.execute, and that page
 * is queued as dirty. updateDirtyTextures must be called repeatedly so dirty pages reach the GPU.
 * An LRU cache of up to 2048 regions frees atlas slots on eviction, and clearCache resets the
 * cache, the upload queue and the pages.
 */
package org.fentatix.sign_faster_neoforge.util;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.SignText;

public class SignTextureManager_NeoForge {

    /**
     * Insertion order means pages upload oldest-first. Iterating a synchronizedSet needs a manual
     * lock, which updateDirtyTextures takes.
     */
    private static final Set<AtlasPage> DIRTY_PAGES = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final int MAX_CACHE_SIZE = 2048;
    /**
     * Holds the keys of images that are currently being generated, so repeated lookups for the
     * same sign do not schedule duplicate work. A key is removed on both the success path and the
     * null-image path.
     */
    private static final Set<Long> PENDING_GENERATION = ConcurrentHashMap.newKeySet();

    private static final int PAGE_SIZE = 1024;
    private static final int SLOT_W = 96;
    private static final int SLOT_H = 50;

    /**
     * Integer division gives 1024/96 = 10 columns (64px unused) and 1024/50 = 20 rows (24px
     * unused), so each page has 200 slots.
     */
    private static final int SLOTS_PER_ROW = PAGE_SIZE / SLOT_W;
    private static final int SLOTS_PER_COL = PAGE_SIZE / SLOT_H;

    /**
     * accessOrder=true makes get() move an entry to the end, so the eldest entry is the least
     * recently used. On eviction its atlas slot is freed before the entry is dropped.
     */
    private static final Map<Long, AtlasRegion> CACHE = Collections.synchronizedMap(new LinkedHashMap<Long, AtlasRegion>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, AtlasRegion> eldest) {
            if (size() > MAX_CACHE_SIZE) {
                eldest.getValue().free();
                return true;
            }
            return false;
        }
    });

    private static final AtlasManager GLOBAL_ATLAS = new AtlasManager("sf_signs_atlas");

    /**
     * Set once in the static initializer below. Each font falls back to a 12pt SansSerif font if
     * its resource is absent or cannot be parsed.
     */
    private static Font MINECRAFT_FONT;
    private static Font FALLBACK_FONT;
    private static Font EMOJI_FONT;

    static {
        // getResourceAsStream returns null for a missing resource. createFont yields a 1pt font,
        // so deriveFont(12f) sets the working size.
        try (InputStream is = SignTextureManager_NeoForge.class.getResourceAsStream("/assets/fonts/minecraft.otf")) {
            MINECRAFT_FONT = is != null ? Font.createFont(Font.TRUETYPE_FONT, is).deriveFont(12f) : new Font("SansSerif", Font.BOLD, 12);
        } catch (Exception e) {
            MINECRAFT_FONT = new Font("SansSerif", Font.BOLD, 12);
        }
        try (InputStream is = SignTextureManager_NeoForge.class.getResourceAsStream("/assets/fonts/cjk_font.otf")) {
            FALLBACK_FONT = is != null ? Font.createFont(Font.TRUETYPE_FONT, is).deriveFont(12f) : new Font("SansSerif", Font.PLAIN, 12);
        } catch (Exception e) {
            FALLBACK_FONT = new Font("SansSerif", Font.PLAIN, 12);
        }
        try (InputStream is = SignTextureManager_NeoForge.class.getResourceAsStream("/assets/fonts/smp.otf")) {
            EMOJI_FONT = is != null ? Font.createFont(Font.TRUETYPE_FONT, is).deriveFont(12f) : new Font("SansSerif", Font.PLAIN, 12);
        } catch (Exception e) {
            EMOJI_FONT = new Font("SansSerif", Font.PLAIN, 12);
        }
    }

    /**
     * The early isEmpty check skips the lock when nothing is queued. Pages beyond the limit stay
     * queued for later calls.
     */
    public static void updateDirtyTextures() {
        if (DIRTY_PAGES.isEmpty()) return;

        synchronized (DIRTY_PAGES) {
            Iterator<AtlasPage> it = DIRTY_PAGES.iterator();
            int uploaded = 0;

            while (it.hasNext() && uploaded < 2) {
                it.next().upload();
                it.remove();
                uploaded++;
            }
        }
    }

    /**
     * Returns null for blank text and while the image is still being produced, so callers must
     * retry on later calls. The key combines line strings, colour, glow and scale.
     */
    public static AtlasRegion getOrCreateRegion(SignText text) {
        if (isTextEmpty(text)) return null;
        int scale = needsEmojiScale(text) ? 2 : 1;
        long hash = computeHash(text, scale);
        AtlasRegion cached = CACHE.get(hash);
        if (cached != null) return cached;

        if (PENDING_GENERATION.contains(hash)) {
            return null;
        }

        PENDING_GENERATION.add(hash);
        // supplyAsync with no executor runs generation on the common ForkJoin pool. Atlas and
        // texture changes are posted back to the client thread.
        CompletableFuture.supplyAsync(() -> generateImage(text, scale)).thenAccept(nativeImg -> {
            if (nativeImg != null) {
                Minecraft.getInstance().execute(() -> {
                    AtlasRegion region = GLOBAL_ATLAS.addImage(nativeImg, scale);
                    if (region != null) CACHE.put(hash, region);
                    // The pixels have already been copied into the page, so the temporary image
                    // can be closed here.
                    nativeImg.close();
                    PENDING_GENERATION.remove(hash);
                });
            } else {
                PENDING_GENERATION.remove(hash);
            }
        });
        return null;
    }

    /**
     * Output is 96x50 at scale 1 and 192x100 at scale 2; the caller owns the returned NativeImage.
     * With four lines at scale 1, lineHeight=10 and totalH=40, so startY=(50-40)/2+10=15, which is
     * the baseline of the first line.
     */
    public static NativeImage generateImage(SignText text, int scale) {
        int width = SLOT_W * scale;
        int height = SLOT_H * scale;

        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();

        try {
            // The Src composite replaces pixels instead of blending them, so filling with a fully
            // transparent colour clears the image to alpha 0.
            g.setComposite(AlphaComposite.Src);
            g.setColor(new Color(0, 0, 0, 0));
            g.fillRect(0, 0, width, height);

            // Turning antialiasing off keeps glyph edges hard-pixelled.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

            Color drawColor = new Color(text.getColor().getTextColor());

            Component[] lines = text.getMessages(false);
            int lineHeight = 10 * scale;
            int totalH = lines.length * lineHeight;
            int startY = ((height - totalH) / 2) + lineHeight;

            for (int i = 0; i < lines.length; i++) {
                String s = lines[i].getString();
                if (s.isEmpty()) continue;
                // This measurement matches the advance used in renderSmartString: glyph width plus
                // 1px tracking for glyphs that do not come from the primary font. For example, a
                // 40px-wide line is centred at x=(96-40)/2=28.
                int totalStringWidth = 0;
                int[] codePoints = s.codePoints().toArray();
                for (int cp : codePoints) {
                    g.setFont(getScaledFont(cp, scale));
                    int tracking = (getFontType(cp) == 0) ? 0 : 1;
                    totalStringWidth += g.getFontMetrics().charWidth(cp) + tracking;
                }

                int x = (width - totalStringWidth) / 2;
                renderSmartString(g, s, x, startY + (i * lineHeight), text.hasGlowingText(), drawColor, scale);
            }
        } finally {
            g.dispose();
        }

        // Each pixel of the AWT image is copied one at a time into the NativeImage.
        NativeImage nativeImg = new NativeImage(width, height, true);
        for (int yy = 0; yy < height; yy++) {
            for (int xx = 0; xx < width; xx++) {
                nativeImg.setPixelABGR(xx, yy, img.getRGB(xx, yy));
            }
        }
        return nativeImg;
    }

    /**
     * When glowing is set, an outline is drawn first: each glyph is repeated at the eight
     * one-pixel neighbour offsets in the glow colour. The glyphs are then drawn on top in the base
     * colour. The font is set for each code point because glyphs can switch between fonts.
     */
    private static void renderSmartString(Graphics2D g, String text, int x, int y, boolean glowing, Color color, int scale) {
        int[] codePoints = text.codePoints().toArray();
        if (glowing) {
            g.setColor(makeGlowColor(color));
            int curX = x;
            for (int cp : codePoints) {
                g.setFont(getScaledFont(cp, scale));

                String s = new String(Character.toChars(cp));
                int tracking = (getFontType(cp) == 0) ? 0 : 1;

                for(int[] o : new int[][]{{-1,-1},{0,-1},{1,-1},{-1,0},{1,0},{-1,1},{0,1},{1,1}}) {
                    g.drawString(s, curX + o[0], y + o[1]);
                }
                curX += g.getFontMetrics().stringWidth(s) + tracking;
            }
        }

        int curX = x;
        g.setColor(color);
        for (int cp : codePoints) {
            g.setFont(getScaledFont(cp, scale));
            String s = new String(Character.toChars(cp));
            int tracking = (getFontType(cp) == 0) ? 0 : 1;

            g.drawString(s, curX, y);
            curX += g.getFontMetrics().stringWidth(s) + tracking;
        }
    }

    /**
     * Returns 0 for the primary font, 1 for the fallback font and 2 otherwise. The first font that
     * can display the code point wins, so the order of these checks matters.
     */
    private static int getFontType(int cp) {
        if (MINECRAFT_FONT.canDisplay(cp)) return 0;
        if (FALLBACK_FONT.canDisplay(cp)) return 1;
        return 2;
    }

    private static Font getScaledFont(int cp, int scale) {
        int type = getFontType(cp);
        // Type-2 glyphs are fixed at 16pt, while the others use 12*scale, which is 24pt at scale
        // 2. Scale 2 is chosen only when a type-2 glyph is present.
        float size = (type == 2) ? 16 : (12 * scale);
        if (type == 0) return MINECRAFT_FONT.deriveFont(size);
        if (type == 1) return FALLBACK_FONT.deriveFont(size);
        return EMOJI_FONT.deriveFont(size);
    }

    /**
     * Uses the same test as getFontType returning 2, applied to every code point. Null lines are
     * skipped.
     */
    private static boolean needsEmojiScale(SignText text) {
        for (Component line : text.getMessages(false)) {
            if (line == null) continue;
            if (line.getString().codePoints().anyMatch(cp -> !MINECRAFT_FONT.canDisplay(cp) && !FALLBACK_FONT.canDisplay(cp))) return true;
        }
        return false;
    }

    /**
     * Uses a 31-multiplier polynomial in long arithmetic, which wraps silently on overflow. A null
     * line contributes 0.
     */
    private static long computeHash(SignText t, int scale) {
        long h = 7;
        for(Component line : t.getMessages(false)) h = h * 31 + (line == null ? 0 : line.getString().hashCode());
        h = h * 31 + t.getColor().getTextColor();
        h = h * 31 + (t.hasGlowingText() ? 1 : 0);
        h = h * 31 + scale;
        return h;
    }

    /**
     * A null SignText counts as empty, as does a sign whose lines are all null or whitespace.
     */
    private static boolean isTextEmpty(SignText text) {
        if (text == null) return true;
        for (Component t : text.getMessages(false)) if (t != null && !t.getString().trim().isEmpty()) return false;
        return true;
    }

    /**
     * Pure black maps to a fixed light colour. Any other colour divides each channel by 3, so
     * (255,90,30) becomes (85,30,10).
     */
    private static Color makeGlowColor(Color base) {
        if (base.getRed() == 0 && base.getGreen() == 0 && base.getBlue() == 0) return new Color(237, 232, 202);
        return new Color(Math.min(base.getRed()/3,255), Math.min(base.getGreen()/3,255), Math.min(base.getBlue()/3,255));
    }

    /**
     * Swaps the red and blue bytes and keeps alpha and green, turning 0xAARRGGBB into 0xAABBGGRR.
     */
    private static int convertARGBtoABGR(int argb) {
        return (argb & 0xFF00FF00) | ((argb & 0x00FF0000) >> 16) | ((argb & 0x000000FF) << 16);
    }

    /**
     * Cached regions are not freed one by one, because every page is destroyed wholesale and
     * replaced by a fresh page 0.
     */
    public static void clearCache() {
        synchronized(CACHE) { CACHE.clear(); }
        DIRTY_PAGES.clear();
        GLOBAL_ATLAS.clear();
    }

    /**
     * u1..v2 are 0..1 texture coordinates on the page registered as pageId. free releases the
     * scale-by-scale block of slots this region occupies.
     */
    public static class AtlasRegion {
        public final Identifier pageId;
        public final float u1, v1, u2, v2;
        private final AtlasPage page;
        private final int slotIndex;
        private final int scale;

        public AtlasRegion(Identifier id, float u1, float v1, float u2, float v2, AtlasPage page, int slotIndex, int scale) {
            this.pageId = id;
            this.u1 = u1; this.v1 = v1; this.u2 = u2; this.v2 = v2;
            this.page = page;
            this.slotIndex = slotIndex;
            this.scale = scale;
        }

        public void free() {
            if (page != null) page.freeSlot(slotIndex, scale);
        }
    }

    /**
     * Pages are tried in creation order (first fit), and a page is appended when none has room.
     * Pages are only removed by clear.
     */
    private static class AtlasManager {
        private final List<AtlasPage> pages = new ArrayList<>();
        private final String baseName;

        public AtlasManager(String baseName) {
            this.baseName = baseName;
            // The constructor registers a texture, so creating GLOBAL_ATLAS during class
            // initialisation already needs the Minecraft client instance.
            pages.add(new AtlasPage(0, baseName + "_0"));
        }

        public synchronized AtlasRegion addImage(NativeImage img, int scale) {
            for (AtlasPage page : pages) {
                AtlasRegion r = page.acquireAndPaste(img, scale);
                if (r != null) return r;
            }
            AtlasPage newPage = new AtlasPage(pages.size(), baseName + "_" + pages.size());
            pages.add(newPage);
            return newPage.acquireAndPaste(img, scale);
        }

        public synchronized void clear() {
            pages.forEach(AtlasPage::destroy);
            pages.clear();
            pages.add(new AtlasPage(0, baseName + "_0"));
        }
    }

    private static class AtlasPage {
        final Identifier id;
        final NativeImage image;
        final DynamicTexture texture;

        /**
         * Row-major slot flags: index = row*10 + col, giving 200 entries.
         */
        final boolean[] slotUsed = new boolean[SLOTS_PER_ROW * SLOTS_PER_COL];

        AtlasPage(int index, String name) {
            this.id = Identifier.fromNamespaceAndPath("sf", name);

            this.image = new NativeImage(PAGE_SIZE, PAGE_SIZE, true);
            this.image.fillRect(0, 0, PAGE_SIZE, PAGE_SIZE, 0);

            this.texture = new DynamicTexture(() -> name, image);
            Minecraft.getInstance().getTextureManager().register(id, texture);
        }

        void upload() {
            texture.upload();
        }

        /**
         * Scans slots row-major and takes the first free scale-by-scale block. For scale 2 at
         * index 13 (col 3, row 1) it reserves slots 13, 14, 23 and 24, pastes at px=288 and py=50,
         * and sets u1=288/1024=0.28125.
         */
        synchronized AtlasRegion acquireAndPaste(NativeImage smallImg, int scale) {
            for (int i = 0; i < slotUsed.length; i++) {
                if (canFit(i, scale)) {
                    markUsed(i, scale, true);
                    int col = i % SLOTS_PER_ROW;
                    int row = i / SLOTS_PER_ROW;
                    int px = col * SLOT_W;
                    int py = row * SLOT_H;

                    for (int y = 0; y < smallImg.getHeight(); y++) {
                        for (int x = 0; x < smallImg.getWidth(); x++) {
                            image.setPixelABGR(px + x, py + y, smallImg.getPixel(x, y));
                        }
                    }

                    // The page texture is only updated on the GPU when updateDirtyTextures later
                    // uploads it.
                    DIRTY_PAGES.add(this);

                    float u1 = px / (float) PAGE_SIZE;
                    float v1 = py / (float) PAGE_SIZE;
                    float u2 = (px + smallImg.getWidth()) / (float) PAGE_SIZE;
                    float v2 = (py + smallImg.getHeight()) / (float) PAGE_SIZE;

                    return new AtlasRegion(this.id, u1, v1, u2, v2, this, i, scale);
                }
            }
            return null;
        }

        private boolean canFit(int index, int scale) {
            int col = index % SLOTS_PER_ROW;
            int row = index / SLOTS_PER_ROW;
            // Keeps a block from wrapping into the next row, so at scale 2 column 9 is rejected
            // because 9+2>10.
            if (col + scale > SLOTS_PER_ROW || row + scale > SLOTS_PER_COL) return false;

            for (int dy = 0; dy < scale; dy++) {
                for (int dx = 0; dx < scale; dx++) {
                    if (slotUsed[index + dx + dy * SLOTS_PER_ROW]) return false;
                }
            }
            return true;
        }

        private void markUsed(int index, int scale, boolean state) {
            for (int dy = 0; dy < scale; dy++) {
                for (int dx = 0; dx < scale; dx++) {
                    slotUsed[index + dx + dy * SLOTS_PER_ROW] = state;
                }
            }
        }

        /**
         * Indexes outside the slot array are ignored.
         */
        synchronized void freeSlot(int slotIndex, int scale) {
            if (slotIndex >= 0 && slotIndex < slotUsed.length) markUsed(slotIndex, scale, false);
        }

        /**
         * Releases the texture's registration under id, then closes the page image and the
         * texture.
         */
        void destroy() {
            Minecraft.getInstance().getTextureManager().release(id);
            image.close();
            texture.close();
        }
    }
}
