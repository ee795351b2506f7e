// Web SQL Database: a page's SQLite database opened with openDatabase and used through transactions.

interface SQLResultSetRowList {
  readonly length: number;
  item(index: number): any;
}

interface SQLResultSet {
  readonly insertId: number;
  readonly rowsAffected: number;
  readonly rows: SQLResultSetRowList;
}

interface SQLError {
  readonly code: number;
  readonly message: string;
  readonly UNKNOWN_ERR: number;
  readonly DATABASE_ERR: number;
  readonly VERSION_ERR: number;
  readonly TOO_LARGE_ERR: number;
  readonly QUOTA_ERR: number;
  readonly SYNTAX_ERR: number;
  readonly CONSTRAINT_ERR: number;
  readonly TIMEOUT_ERR: number;
}

declare var SQLError: {
  prototype: SQLError;
  readonly UNKNOWN_ERR: number;
  readonly DATABASE_ERR: number;
  readonly VERSION_ERR: number;
  readonly TOO_LARGE_ERR: number;
  readonly QUOTA_ERR: number;
  readonly SYNTAX_ERR: number;
  readonly CONSTRAINT_ERR: number;
  readonly TIMEOUT_ERR: number;
};

interface SQLStatementCallback {
  (transaction: SQLTransaction, resultSet: SQLResultSet): void;
}

interface SQLStatementErrorCallback {
  (transaction: SQLTransaction, error: SQLError): boolean;
}

interface SQLTransaction {
  executeSql(sqlStatement: string, args?: any[], callback?: SQLStatementCallback, errorCallback?: SQLStatementErrorCallback): void;
}

interface SQLTransactionCallback {
  (transaction: SQLTransaction): void;
}

interface SQLTransactionErrorCallback {
  (error: SQLError): void;
}

interface SQLVoidCallback {
  (): void;
}

interface Database {
  readonly version: string;
  transaction(callback: SQLTransactionCallback, errorCallback?: SQLTransactionErrorCallback, successCallback?: SQLVoidCallback): void;
  readTransaction(callback: SQLTransactionCallback, errorCallback?: SQLTransactionErrorCallback, successCallback?: SQLVoidCallback): void;
  changeVersion(oldVersion: string, newVersion: string, callback?: SQLTransactionCallback,
                errorCallback?: SQLTransactionErrorCallback, successCallback?: SQLVoidCallback): void;
}

interface DatabaseCallback {
  (database: Database): void;
}

interface Window {
  openDatabase(name: string, version: string, displayName: string, estimatedSize: number, creationCallback?: DatabaseCallback): Database;
}

declare function openDatabase(name: string, version: string, displayName: string, estimatedSize: number,
                              creationCallback?: DatabaseCallback): Database;
