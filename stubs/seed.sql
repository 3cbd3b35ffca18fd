-- Demo data for the SQL Server stand-in (stubs/net/sourceforge/jtds/jdbc): one company with its
-- PDV and this device (PDA 1, profile 0 ComandaEletronica), an operator, two ambientes, tables,
-- product groups, products with observations and services. The start command runs it on the
-- stand-in's database after the schema; tests insert their own rows instead.
-- Operator 1, password 1234.

INSERT INTO Empresa (idEmpresa, empCNPJ, empHoraInicioDia, empHoraFimDia)
VALUES (1, '12.345.678/0001-95', '06:00', '23:00');

INSERT INTO PDV (idPDV, pdvEmpresa, pdvAmbiente, pdvPedeMesa, pdvMostraPreco, pdvTipoComanda,
                 pdvComandaVincCliente, pdvTipoObs, pdvLog)
VALUES (1, 1, 1, 1, 1, 0, 0, 0, 0);

INSERT INTO PDA (idPDA, pdaPDV, pdaPerfil, pdaLeitorCodBar, pdaLeitorMag, pdaAmbiente, pdaAmbienteAtual,
                 pdaEmpresa, pdaBalanca, pdaVersao)
VALUES (1, 1, 0, 0, 0, NULL, NULL, 1, 0, NULL);

INSERT INTO Parametro (parValidaLimiteCliente, parLimitePadrao, parMontagemFormaCalc, parMontagemDefQtde,
                       parMTAbreComanda, parPedirPessoas, parComandaValidaDV, parUtilizaCredito,
                       parMinCartao, parMaxCartao, parQtDigCartao)
VALUES (0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0);

-- 109 services may be chosen, 153 the ambiente may be chosen at login.
INSERT INTO ParametroEmpresa (idParametro, idEmpresa, valor) VALUES (109, 1, '1');
INSERT INTO ParametroEmpresa (idParametro, idEmpresa, valor) VALUES (153, 1, '1');

INSERT INTO Operacoes (idOperacao, oprDescricao, oprPrivilegioMinimo) VALUES (37, 'Permite alterar serviços', 5);
INSERT INTO Operacoes (idOperacao, oprDescricao, oprPrivilegioMinimo) VALUES (47, 'Permite exceder quantidade máxima da promoção', 9);
INSERT INTO Operacoes (idOperacao, oprDescricao, oprPrivilegioMinimo) VALUES (51, 'Permite vender com pré-conta emitida', 5);
INSERT INTO Operacoes (idOperacao, oprDescricao, oprPrivilegioMinimo) VALUES (52, 'Permite vender em pagamento', 9);
INSERT INTO Operacoes (idOperacao, oprDescricao, oprPrivilegioMinimo) VALUES (54, 'Permite emitir pré-conta', 1);

-- md5('1234'); vendor 1, privilege 5.
INSERT INTO Operador (idOperador, opeSenha, opeVendedor, opePrivilegio)
VALUES (1, '81dc9bdb52d04dc20036dbd8313ed055', 1, 5);

INSERT INTO Ambiente (idAmbiente, ambDescricao) VALUES (1, 'Salão');
INSERT INTO Ambiente (idAmbiente, ambDescricao) VALUES (2, 'Varanda');

-- Table 1 is the default table (first table that is not for delivery), open to every ambiente.
INSERT INTO Mesas (idMesa, mesDescricao, mesNumero, mesStatus, mesSituacao, mesTele, mesAmbiente, mesEmpresa)
VALUES (1, 'Balcão', 999, 0, 1, 0, NULL, 1);
INSERT INTO Mesas (idMesa, mesDescricao, mesNumero, mesStatus, mesSituacao, mesTele, mesAmbiente, mesEmpresa)
VALUES (2, 'Mesa 1', 1, 0, 1, 0, 1, 1);
INSERT INTO Mesas (idMesa, mesDescricao, mesNumero, mesStatus, mesSituacao, mesTele, mesAmbiente, mesEmpresa)
VALUES (3, 'Mesa 2', 2, 0, 1, 0, 1, 1);
INSERT INTO Mesas (idMesa, mesDescricao, mesNumero, mesStatus, mesSituacao, mesTele, mesAmbiente, mesEmpresa)
VALUES (4, 'Mesa 3', 3, 0, 1, 0, 1, 1);
INSERT INTO Mesas (idMesa, mesDescricao, mesNumero, mesStatus, mesSituacao, mesTele, mesAmbiente, mesEmpresa)
VALUES (5, 'Varanda 10', 10, 0, 1, 0, 2, 1);
INSERT INTO Mesas (idMesa, mesDescricao, mesNumero, mesStatus, mesSituacao, mesTele, mesAmbiente, mesEmpresa)
VALUES (6, 'Varanda 11', 11, 0, 1, 0, 2, 1);

INSERT INTO GrupoProduto (idGrupoProduto, grpDescricao, grpGrupoProdutoPai, grpEmpresa, grpOrdemProduto, grpVende, grpStatus, grpVendeMenorIdade)
VALUES (1, 'Bebidas', NULL, NULL, 1, 1, 1, 1);
INSERT INTO GrupoProduto (idGrupoProduto, grpDescricao, grpGrupoProdutoPai, grpEmpresa, grpOrdemProduto, grpVende, grpStatus, grpVendeMenorIdade)
VALUES (2, 'Refrigerantes', 1, NULL, 1, 1, 1, 1);
INSERT INTO GrupoProduto (idGrupoProduto, grpDescricao, grpGrupoProdutoPai, grpEmpresa, grpOrdemProduto, grpVende, grpStatus, grpVendeMenorIdade)
VALUES (3, 'Cervejas', 1, NULL, 1, 1, 1, 0);
INSERT INTO GrupoProduto (idGrupoProduto, grpDescricao, grpGrupoProdutoPai, grpEmpresa, grpOrdemProduto, grpVende, grpStatus, grpVendeMenorIdade)
VALUES (4, 'Lanches', NULL, NULL, 1, 1, 1, 1);

INSERT INTO GrupoProdutoAmbiente (gpaGrupoProduto, gpaAmbiente) VALUES (1, 1);
INSERT INTO GrupoProdutoAmbiente (gpaGrupoProduto, gpaAmbiente) VALUES (1, 2);
INSERT INTO GrupoProdutoAmbiente (gpaGrupoProduto, gpaAmbiente) VALUES (4, 1);

INSERT INTO Produto (idProduto, proDescricao, proDescNota, proGrupoProduto, proPrecoVenda, proPedeQuantidade, proPedeValor,
                     proPermiteFracao, proQtMaxPermitida, proObs, proComposicao, proLePeso, proVende, proMontagem,
                     proIncideServico, proQtMaxItensMontagem, proPr_Status)
VALUES (1, 'Refrigerante Lata', NULL, 2, 6.00, 1, 0, 0, 0, 1, 0, 0, 1, NULL, 1, 0, 1);
INSERT INTO Produto (idProduto, proDescricao, proDescNota, proGrupoProduto, proPrecoVenda, proPedeQuantidade, proPedeValor,
                     proPermiteFracao, proQtMaxPermitida, proObs, proComposicao, proLePeso, proVende, proMontagem,
                     proIncideServico, proQtMaxItensMontagem, proPr_Status)
VALUES (2, 'Água Mineral', NULL, 2, 4.00, 1, 0, 0, 0, 1, 0, 0, 1, NULL, 1, 0, 1);
INSERT INTO Produto (idProduto, proDescricao, proDescNota, proGrupoProduto, proPrecoVenda, proPedeQuantidade, proPedeValor,
                     proPermiteFracao, proQtMaxPermitida, proObs, proComposicao, proLePeso, proVende, proMontagem,
                     proIncideServico, proQtMaxItensMontagem, proPr_Status)
VALUES (3, 'Cerveja Long Neck', NULL, 3, 9.50, 1, 0, 0, 0, 0, 0, 0, 1, NULL, 1, 0, 1);
INSERT INTO Produto (idProduto, proDescricao, proDescNota, proGrupoProduto, proPrecoVenda, proPedeQuantidade, proPedeValor,
                     proPermiteFracao, proQtMaxPermitida, proObs, proComposicao, proLePeso, proVende, proMontagem,
                     proIncideServico, proQtMaxItensMontagem, proPr_Status)
VALUES (4, 'X-Burguer', NULL, 4, 22.00, 1, 0, 0, 0, 1, 0, 0, 1, NULL, 1, 0, 1);
INSERT INTO Produto (idProduto, proDescricao, proDescNota, proGrupoProduto, proPrecoVenda, proPedeQuantidade, proPedeValor,
                     proPermiteFracao, proQtMaxPermitida, proObs, proComposicao, proLePeso, proVende, proMontagem,
                     proIncideServico, proQtMaxItensMontagem, proPr_Status)
VALUES (5, 'Batata Frita', 'Porção de Batata Frita', 4, 18.00, 1, 0, 0, 0, 0, 0, 0, 1, NULL, 1, 0, 1);

INSERT INTO EmpresaEstoque (eesProduto, eesEmpresa) VALUES (1, 1);
INSERT INTO EmpresaEstoque (eesProduto, eesEmpresa) VALUES (2, 1);
INSERT INTO EmpresaEstoque (eesProduto, eesEmpresa) VALUES (3, 1);
INSERT INTO EmpresaEstoque (eesProduto, eesEmpresa) VALUES (4, 1);
INSERT INTO EmpresaEstoque (eesProduto, eesEmpresa) VALUES (5, 1);

INSERT INTO Observacoes (idObs, obsDescricao, obsDescrReduzida, obsMarcado) VALUES (1, 'Com gelo', NULL, 0);
INSERT INTO Observacoes (idObs, obsDescricao, obsDescrReduzida, obsMarcado) VALUES (2, 'Com limão', NULL, 0);
INSERT INTO Observacoes (idObs, obsDescricao, obsDescrReduzida, obsMarcado) VALUES (3, 'Sem cebola', NULL, 0);
INSERT INTO Observacoes (idObs, obsDescricao, obsDescrReduzida, obsMarcado) VALUES (4, 'Ponto da carne: bem passado', 'Bem passado', 0);

INSERT INTO ProdutoOBS (pobProduto, pobObs, pobOrdem) VALUES (1, 1, 1);
INSERT INTO ProdutoOBS (pobProduto, pobObs, pobOrdem) VALUES (1, 2, 2);
INSERT INTO ProdutoOBS (pobProduto, pobObs, pobOrdem) VALUES (2, 1, 1);
INSERT INTO ProdutoOBS (pobProduto, pobObs, pobOrdem) VALUES (4, 3, 1);
INSERT INTO ProdutoOBS (pobProduto, pobObs, pobOrdem) VALUES (4, 4, 2);

INSERT INTO Servico (idServico, srvDescricao, srvGrupoServico, srvValorUnitario, srvPercentual, srvTipo, srvMarcado,
                     srvValorConsumo, srvPedirQtde, srvPedeValor, srvConsumo, srvStatus, srvTele)
VALUES (1, 'Taxa de serviço', NULL, 0, 10, 2, 1, 0, 0, 0, 0, 1, 0);
INSERT INTO Servico (idServico, srvDescricao, srvGrupoServico, srvValorUnitario, srvPercentual, srvTipo, srvMarcado,
                     srvValorConsumo, srvPedirQtde, srvPedeValor, srvConsumo, srvStatus, srvTele)
VALUES (2, 'Couvert artístico', NULL, 15.00, NULL, 2, 0, 0, 1, 0, 0, 1, 0);
