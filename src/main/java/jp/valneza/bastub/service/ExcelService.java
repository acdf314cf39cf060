package jp.valneza.bastub.service;

import org.springframework.stereotype.Service;

/**
 * Excelサービス
 */
@Service
public class ExcelService {

}
