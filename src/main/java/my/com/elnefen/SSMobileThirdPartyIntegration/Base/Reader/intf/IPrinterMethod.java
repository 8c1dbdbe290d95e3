/*
 * Declares the printer operations of a reader: preparing a print job, adding ThirdPartyPrintLineVO
 * lines, listing, looking up or removing them by index, content or value, and starting the print.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.intf;

import java.util.List;

import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyPrintLineVO;

/**
 * Basic API to control the reader's printer.
 */
public interface IPrinterMethod {

    void initPrinter();

    boolean addPrintLine(ThirdPartyPrintLineVO printLineVO);

    void startPrinting();

    List<ThirdPartyPrintLineVO> getAllPrintLineVO();

    /**
     * Lines can be removed either by index or by the line object; both forms report the outcome as
     * a boolean.
     */
    boolean removePrintLine(int index);

    boolean removePrintLine(ThirdPartyPrintLineVO printLineVO);

    ThirdPartyPrintLineVO getPrintLineVO(int index);

    List<ThirdPartyPrintLineVO> getPrintLineVO(String content);
}
