package gallery;

/**
 * A screen that hosts a GalleryViewPager of pages (the comic viewer).
 */
public interface PageContainer {
}
