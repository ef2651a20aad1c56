package app.text;

/**
 * Queued by an HtmlViewer to render and display posted text.
 *
 * <p><strong>NOTE:</strong>&nbsp; For access by an HtmlViewer.
 *
 * @see HtmlViewer
 *
 */
class PostedText implements Runnable {
  private final String text;
  private final HtmlViewer owner;

  PostedText(HtmlViewer viewer, String encodedText) {
    owner = viewer;
    text = encodedText;
  }

  public void run() {
    HtmlViewer.renderFrom(owner, text);
    HtmlViewer.getLoader(owner).refresh();
  }
}
