/*
 * Describes one line of text to print, with its font size and spacing, and lists in
 * ThirdPartyPrintingStatus the outcomes a print job can report. A new line starts with both
 * numbers at 0, and each setter returns this so calls can be chained.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO;

public class ThirdPartyPrintLineVO {

    private String content;
    private int fontSize;
    private int fontSpace;

    public static enum ThirdPartyPrintingStatus {
        ThirdPartyPrintingSuccessful,
        ThirdPartyPrintingPrinterNotConnected,
        ThirdPartyPrintingPrinterOutOfPaper,
        ThirdPartyPrintingPrinterOverheating,
        ThirdPartyPrintingUnfinished,
        ThirdPartyPrintingPrintLineBufferError,
        ThirdPartyPrintingUnknownError
    }

    public ThirdPartyPrintLineVO(String _content) {
        content = _content;
        fontSize = 0;
        fontSpace = 0;
    }

    public String getContent() {
        return content;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getFontSpace() {
        return fontSpace;
    }

    public ThirdPartyPrintLineVO setContent(String _content) {
        content = _content;
        return this;
    }
    public ThirdPartyPrintLineVO setFontSize(int _fontSize) {
        fontSize = _fontSize;
        return this;
    }

    public ThirdPartyPrintLineVO setFontSpace(int _fontSpace) {
        fontSpace = _fontSpace;
        return this;
    }

    @Override
    public String toString() {
        String string = "";
        string += "\nContent: " + this.content;
        string += "\nFont Size: " + this.fontSize;
        string += "\nFont Space: " + this.fontSpace;
        return string;
    }
}
